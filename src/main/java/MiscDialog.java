/*
 * Modal Swing dialog of toggle buttons. Each button mirrors one bit or mask in an ECU flag value
 * and writes it back when clicked. The constructor builds three titled grid panels, and the dialog
 * itself listens to every toggle. actionPerformed sends each click to a do method, which names the
 * mask and its store: the fan-control value, byte 5 of the N2O table, or element 0 of the
 * misc-tools array. Each store is read from Environment.getECU() on every click and written back
 * only when the button and the bits disagree. The public setters change only button selection,
 * never the ECU.
 */
import data.Environment;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

public class MiscDialog extends JDialog implements ActionListener
{
  /**
   * Buttons that setCapability hides or shows as a group; buildSigPanel fills it and leaves casBtn
   * out, so that button is always visible.
   */
  Vector v2Components = new Vector();
  JToggleButton fuelPumpBtn = new JToggleButton("Fuel Pump");
  JToggleButton fansBtn = new JToggleButton("Fans");  
  JToggleButton evapBtn = new JToggleButton("Evap");
  JToggleButton egrBtn = new JToggleButton("EGR");
  /**
   * Labelled "FPS" but driven by setFPR and doFPR (bit 0x04 of misc-tools element 0); fpsBtn below
   * is a separate control on the N2O table.
   */
  JToggleButton fprBtn = new JToggleButton("FPS");
  JToggleButton wgBtn = new JToggleButton("BCS");
  JToggleButton tmgBtn = new JToggleButton("GND Timing");
  JToggleButton diagBtn = new JToggleButton("GND Diag");  
  JToggleButton casBtn = new JToggleButton("Invert CAS");
  JToggleButton fpsBtn = new JToggleButton("Normal FPS");
  JToggleButton frzBtn = new JToggleButton("Ign IAT/Baro");
  /**
   * Reacts only to doneBtn; the toggles use this dialog's own actionPerformed.
   */
  ActionListener btnHandler;
  JButton doneBtn;
  JFrame parentFrame;
  /**
   * Holds CLOSED_OPTION until Done or the window-close handler sets CANCEL_OPTION.
   */
  protected int returnValue;

  /**
   * The dialog is modal, so super.show() blocks until Done or the window close hides it.
   */
  public void show()
  {
    fansBtn.requestFocus();
    super.show();
  }

  /**
   * One row: fans at column 0, fuel pump at column 1.
   */
  JComponent buildDevPanel()
  {
    JPanel panel = new JPanel();
    
    panel.setLayout(new GridBagLayout());  
    panel.setBorder(
      BorderFactory.createCompoundBorder(
        new TitledBorder(BorderFactory.createEtchedBorder(), "Devices"),
        BorderFactory.createEmptyBorder(5,5,5,5)));

    GridBagConstraints gcon = new GridBagConstraints();
    gcon.gridx = 0;
    gcon.gridy = 0;    
    gcon.gridwidth = 1;
    gcon.gridheight = 1;
    gcon.weightx = 0;
    gcon.weighty = 0;
    gcon.anchor = GridBagConstraints.CENTER;
    gcon.fill = GridBagConstraints.BOTH;
    
    panel.add(fansBtn, gcon);
    gcon = (GridBagConstraints)gcon.clone();
    gcon.gridx = 1;
    panel.add(fuelPumpBtn, gcon);
    
    fansBtn.addActionListener(this);
    fuelPumpBtn.addActionListener(this);
    
    return panel;
  }

  /**
   * A 2x2 grid: evap and EGR on row 0, FPR and BCS on row 1.
   */
  JComponent buildSolPanel()
  {
    JPanel panel = new JPanel();
    
    panel.setLayout(new GridBagLayout());  
    panel.setBorder(
      BorderFactory.createCompoundBorder(
        new TitledBorder(BorderFactory.createEtchedBorder(), "Solenoids"),
        BorderFactory.createEmptyBorder(5,5,5,5)));

    GridBagConstraints gcon = new GridBagConstraints();
    gcon.gridx = 0;
    gcon.gridy = 0;    
    gcon.gridwidth = 1;
    gcon.gridheight = 1;
    gcon.weightx = 0;
    gcon.weighty = 0;
    gcon.anchor = GridBagConstraints.CENTER;
    gcon.fill = GridBagConstraints.BOTH;
    
    panel.add(evapBtn, gcon);
    gcon = (GridBagConstraints)gcon.clone();
    gcon.gridx = 1;
    panel.add(egrBtn, gcon);
    gcon = (GridBagConstraints)gcon.clone();
    gcon.gridx = 0;
    gcon.gridy = 1;
    panel.add(fprBtn, gcon);
    gcon = (GridBagConstraints)gcon.clone();
    gcon.gridx = 1;
    panel.add(wgBtn, gcon);

    evapBtn.addActionListener(this);
    egrBtn.addActionListener(this);
    fprBtn.addActionListener(this);
    wgBtn.addActionListener(this);

    return panel;
  }

  /**
   * A single column of five rows in the order timing, diag, CAS, FPS, IAT/Baro.
   */
  JComponent buildSigPanel()
  {
    JPanel panel = new JPanel();
    
    panel.setLayout(new GridBagLayout());  
    panel.setBorder(
      BorderFactory.createCompoundBorder(
        new TitledBorder(BorderFactory.createEtchedBorder(), "Signals/Opts"),
        BorderFactory.createEmptyBorder(5,5,5,5)));

    GridBagConstraints gcon = new GridBagConstraints();
    gcon.gridx = 0;
    gcon.gridy = 0;    
    gcon.gridwidth = 1;
    gcon.gridheight = 1;
    gcon.weightx = 0;
    gcon.weighty = 0;
    gcon.anchor = GridBagConstraints.CENTER;
    gcon.fill = GridBagConstraints.BOTH;
    
    panel.add(tmgBtn, gcon);
    v2Components.add(tmgBtn);
    gcon = (GridBagConstraints)gcon.clone();
    gcon.gridy = 1;
    panel.add(diagBtn, gcon);
    v2Components.add(diagBtn);
    gcon = (GridBagConstraints)gcon.clone();
    gcon.gridy = 2;
    panel.add(casBtn, gcon);
    gcon = (GridBagConstraints)gcon.clone();
    gcon.gridy = 3;
    panel.add(fpsBtn, gcon);
    v2Components.add(fpsBtn);
    gcon = (GridBagConstraints)gcon.clone();
    gcon.gridy = 4;
    panel.add(frzBtn, gcon);        
    v2Components.add(frzBtn);

    tmgBtn.addActionListener(this);
    diagBtn.addActionListener(this);
    casBtn.addActionListener(this);
    fpsBtn.addActionListener(this);
    frzBtn.addActionListener(this);

    return panel;
  }

  /**
   * Capability 4 is checked first and hides the grouped buttons; otherwise capability 2048 shows
   * them. With neither capability, visibility stays as it was. pack() refits the dialog after the
   * layout change, and every button ends up enabled in all three cases.
   */
  public void setCapability()
  {
    Enumeration elements;

    if (Environment.getECU().hasReadCapability(4, true)) {
      elements = v2Components.elements();
      while (elements.hasMoreElements()) {
        JComponent tool = (JComponent)elements.nextElement();
        tool.show(false);
      }
      pack();
    } else if (Environment.getECU().hasReadCapability(2048, false)){
      elements = v2Components.elements();
      while (elements.hasMoreElements()) {
        JComponent tool = (JComponent)elements.nextElement();
        tool.show(true);
      }
      pack();
    }

    setEnabledAll(true);
  }

  /**
   * setSelected fires no ActionEvent, so these setters only load button state and never write to
   * the ECU.
   */
  public void setFuelPump(boolean on)  { fuelPumpBtn.setSelected(on); }
  public void setFans(boolean on)      { fansBtn.setSelected(on); }
  public void setEvap(boolean on)      { evapBtn.setSelected(on); }
  public void setEGR(boolean on)       { egrBtn.setSelected(on); }
  public void setBCS(boolean on)       { wgBtn.setSelected(on); }
  public void setFPR(boolean on)       { fprBtn.setSelected(on); }
  public void setBaseTiming(boolean on) { tmgBtn.setSelected(on); }
  public void setDiagPin(boolean on)    { diagBtn.setSelected(on); }
  public void setIATBaro(boolean on)    { frzBtn.setSelected(on); }
  public void setFPS(boolean on)        { fpsBtn.setSelected(on); }
  public void setInvertCAS(boolean on)  { casBtn.setSelected(on); }

  void setEnabledAll(boolean enable)
  {
    fuelPumpBtn.setEnabled(enable);
    fansBtn.setEnabled(enable);
    evapBtn.setEnabled(enable);
    egrBtn.setEnabled(enable);
    fprBtn.setEnabled(enable);
    wgBtn.setEnabled(enable);
    tmgBtn.setEnabled(enable);
    diagBtn.setEnabled(enable);
    casBtn.setEnabled(enable);
    fpsBtn.setEnabled(enable);
    frzBtn.setEnabled(enable);
  }

  /**
   * Swing has already flipped the source's selected state when this runs, so each do method reads
   * that new state as the wanted one. Any exception from the ECU calls goes to
   * CommandThread.handleECUException with the parent frame.
   */
  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();

    try {    
      if (source == fansBtn) {
        doFans();
      } else if (source == fuelPumpBtn) {
        doFuelPump();
      } else if (source == this.casBtn) {
        this.doCAS();
      } else if (source == this.frzBtn) {
        this.doFreeze();
      } else if (source == this.fpsBtn) {
        this.doFPS();
      } else if (source == this.tmgBtn) {
        this.doTiming();
      } else if (source == this.diagBtn) {
        this.doDiag();
      } else if (source == this.egrBtn) {
        doEGR();
      } else if (source == this.evapBtn) {
        doEvap();
      } else if (source == this.fprBtn) {
        doFPR();
      } else if (source == this.wgBtn) {
        doWG();
      }
    } catch (Exception exception) {
      CommandThread.handleECUException(exception, parentFrame);
    }
  }

  void doFans() throws Exception
  {
    // Both fan bits form one mask, 0x03, switched together; see doMiscBits for how a half-set mask
    // is treated.
    doMiscBits(fansBtn, 0x01|0x02);
  }

  void doCAS() throws Exception
  {
    doMiscBits(casBtn, 0x80);
  }

  void doFreeze() throws Exception
  {
    doMiscBits(frzBtn, 0x08);
  }

  void doFPS() throws Exception
  {
    doN2OBits(fpsBtn, 0x40);
  }

  void doDiag() throws Exception
  {
    doMiscBits(diagBtn, 0x10);
  }

  void doTiming() throws Exception
  {
    doMiscBits(tmgBtn, 0x20);
  }  

  /**
   * Counts the mask as on if any of its bits is set, and writes only when that differs from the
   * button. Turning on ORs in the whole mask; turning off clears all of it. Example with mask
   * 0x03: a value of 0x01 with the button selected writes nothing, while 0x01 with the button
   * cleared writes 0x00.
   */
  void doMiscBits(AbstractButton button, int flags) throws Exception
  {
    int flagval = Environment.getECU().getFanControlBits(false);

    boolean on = button.isSelected();
    boolean isBitsOn = ((flagval & flags) != 0);

    if (isBitsOn != on) {
      if (isBitsOn) {
        flagval &= (~flags);
      } else {
        flagval |= flags;
      }

      Environment.getECU().setFanControlBits(flagval);
    }
  }

  /**
   * Same rule as doMiscBits, applied to element 5 of the N2O table. N2OCommandThread keeps its
   * enable bit 0x80 in that same byte. The whole array goes back through setN2OTable, so the other
   * elements are resent as just read.
   */
  void doN2OBits(AbstractButton button, int flags) throws Exception
  {
    int[] n2oData = Environment.getECU().getN2OTable(false);
    int flagval = n2oData[5];

    boolean on = button.isSelected();
    boolean isBitsOn = ((flagval & flags) != 0);

    if (isBitsOn != on) {
      if (isBitsOn) {
        flagval &= (~flags);
      } else {
        flagval |= flags;
      }

      n2oData[5] = flagval;
      Environment.getECU().setN2OTable(n2oData);
    }
  }

  void doFuelPump() throws Exception
  {
    doMiscTools(fuelPumpBtn, 0x02);
  }

  void doEvap() throws Exception
  {
    doMiscTools(evapBtn, 0x01);
  }

  void doEGR() throws Exception
  {
    doMiscTools(egrBtn, 0x10);
  }

  void doFPR() throws Exception
  {
    doMiscTools(fprBtn, 0x04);
  }

  void doWG() throws Exception
  {
    doMiscTools(wgBtn, 0x20);
  }

  /**
   * Same rule as doMiscBits, applied to element 0 of the misc-tools array. The whole array is
   * written back with its other elements unchanged.
   */
  void doMiscTools(AbstractButton button, int flags) throws Exception
  {
    int[] miscData = Environment.getECU().getMiscTools(false);
    int flagval = miscData[0];

    boolean on = button.isSelected();
    boolean isBitsOn = ((flagval & flags) != 0);

    if (isBitsOn != on) {
      if (isBitsOn) {
        flagval &= (~flags);
      } else {
        flagval |= flags;
      }

      miscData[0] = flagval;
      Environment.getECU().setMiscTools(miscData);
    }
  }

  /**
   * The shown code only ever sets CLOSED_OPTION or CANCEL_OPTION here.
   */
  public int getCloseValue() { return returnValue; }  

  public MiscDialog(JFrame frame)
  {
    // The true argument makes the dialog modal.
    super(frame, "Miscellaneous", true);

    btnHandler = new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        Object source = e.getSource();

        if (source == doneBtn) {
          returnValue = JOptionPane.CANCEL_OPTION;
          setVisible(false);
        }
      }
    };

    returnValue = JOptionPane.CLOSED_OPTION;
    parentFrame = frame;

    setResizable(false);

    getContentPane().setLayout(new BorderLayout());
    
    JPanel panel = new JPanel();
    doneBtn = new JButton("Done");
    panel.add(doneBtn);
    getContentPane().add(panel, "South");

    panel = new JPanel();
    panel.setLayout(new GridBagLayout());  
    panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

    GridBagConstraints gcon = new GridBagConstraints();
    gcon.gridx = 0;
    gcon.gridy = 0;    
    gcon.gridwidth = 1;
    gcon.gridheight = 1;
    gcon.weightx = 0;
    gcon.weighty = 0;    
    gcon.anchor = GridBagConstraints.CENTER;
    gcon.fill = GridBagConstraints.BOTH;    
    
    // The left column stacks devices over solenoids. The signals panel sits in column 1 and spans
    // both rows through gridheight 2.
    panel.add(buildDevPanel(), gcon);
    gcon = (GridBagConstraints)gcon.clone();
    gcon.gridy = 1;
    panel.add(buildSolPanel(), gcon);
    gcon = (GridBagConstraints)gcon.clone();
    gcon.gridx = 1;
    gcon.gridheight = 2;
    gcon.gridy = 0;
    panel.add(buildSigPanel(), gcon);

    getContentPane().add(panel, "Center");
    // Packing must come before centering, because getSize() below needs the laid-out size.
    pack();
    
    Point pt = parentFrame.getLocation();
    Dimension frameSize = parentFrame.getSize();
    Dimension diagSize = getSize();
    
    // Centers the dialog on the parent. For example, a frame at x=100 that is 800 wide, with a
    // dialog 300 wide, gives x = 100 + 250 = 350.
    setLocation(pt.x + (frameSize.width - diagSize.width) / 2,
                pt.y + (frameSize.height - diagSize.height) / 2);    
    
    doneBtn.addActionListener(btnHandler);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        returnValue = JOptionPane.CANCEL_OPTION;
        setVisible(false);
      }
    });
  }  
}
