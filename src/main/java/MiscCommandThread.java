/*
 * Loads miscellaneous ECU settings and shows them in a reusable MiscDialog. getData fetches the
 * fan-control bits, the misc-tool words and, only when capability 8192 is reported, the N2O table.
 * doSwing reads those fields, checks capabilities, decodes single bits into dialog flags and shows
 * the dialog. pushData does nothing.
 */
import data.Environment;

import javax.swing.JOptionPane;

public class MiscCommandThread extends CommandThread
{ 
  int[] miscTools;
  int   miscBits;
  
  /**
   * Filled only under capability 8192; doSwing reads it only under the same check.
   */
  int[] n2oTable;
  
  /**
   * Created on the first doSwing and reused afterwards.
   */
  MiscDialog miscDialog = null;
  
  public boolean getData() throws Exception
  {
    miscBits   = Environment.getECU().getFanControlBits();
    miscTools  = Environment.getECU().getMiscTools();
    
    if ( Environment.getECU().hasReadCapability( 8192 ))
    {
      n2oTable   = Environment.getECU().getN2OTable();
    }
    
    return true;
  }
  
  public boolean doSwing() throws Exception
  {
    if (miscDialog == null)
    {
      miscDialog = new MiscDialog( parentFrame );
    }
    
    miscDialog.setCapability();
    
    //Show the misc tool settings
    if ( Environment.getECU().hasReadCapability( 16 ))
    {
      miscDialog.setFuelPump( (miscTools[0] & (1<<1) ) != 0 );
      miscDialog.setEvap(     (miscTools[0] & (1<<0) ) != 0 );
      miscDialog.setEGR(      (miscTools[0] & (1<<4) ) != 0 );
      miscDialog.setFPR(      (miscTools[0] & (1<<2) ) != 0 );
      miscDialog.setBCS(      (miscTools[0] & (1<<5) ) != 0 );
    }
    else
    {
      JOptionPane.showMessageDialog( parentFrame, "ECU version mismatch.  Please upgrade logger software.", "FAILED", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    
    //The fan and CAS settings need one of these capabilities
    if ( !Environment.getECU().hasReadCapability( 4 ) &&
    	 !Environment.getECU().hasReadCapability( 2048 ))
    {
      JOptionPane.showMessageDialog( parentFrame, "ECU version mismatch.  Please upgrade logger software.", "FAILED", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    
    // Fans are on if either of the two low bits (mask 3) is set; bit 7 inverts CAS.
    miscDialog.setFans(((miscBits & (3<<0) ) != 0 ) );
    
    miscDialog.setInvertCAS(( miscBits & (1<<7) ) != 0 );
        
    if ( Environment.getECU().hasReadCapability( 2048 )) 
    {
      miscDialog.setBaseTiming( ( miscBits & (1<<5)) != 0 );
      miscDialog.setDiagPin(  ( miscBits & (1<<4)) != 0 );
      miscDialog.setIATBaro(  ( miscBits & (1<<3)) != 0 );
    }
    
    if ( Environment.getECU().hasReadCapability( 8192 ))
    {
      // Bit 6 (0x40) of the sixth N2O table entry.
      miscDialog.setFPS( (n2oTable[5] & 0x40 ) != 0 );
    }
    
    miscDialog.show();
    
    return true;
  }

  public void pushData() throws Exception
  {
  }
  
  public MiscCommandThread( MainFrameJFC parentFrame )
  {
    super( parentFrame );
  }
}
