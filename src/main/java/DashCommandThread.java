/*
 * Reads the ECU dash table, lets the user edit it in a DashDialog and writes it back. getData
 * fills dashData, and doSwing needs it filled first: it converts raw entries into the dialog's
 * units, shows the modal dialog and, on OK, converts the edits back into dashData. pushData then
 * sends that array to the ECU. The dialog is created on first use and reused afterwards.
 */
import data.Environment;

import javax.swing.JOptionPane;

/** Thread class to support DashDialog
 */
public class DashCommandThread extends CommandThread {
	
	///	ECU variables ////////
	int[] dashData;
	
	///	Swing Components ////////
	DashDialog dashDialog = null;
	
	/** Synchronize data 'getData'
	 */
	public boolean getData() throws Exception {
		dashData = Environment.getECU().getDashTable();
		return true;
	}
	
	/** Update active Swing components 'doSwing'
	 */
	public boolean doSwing() throws Exception {
		boolean ok = true;
		
		// get dialog
		if (dashDialog == null)
			dashDialog = new DashDialog(parentFrame);
			
			
		// 512 = dash table read capability
		if (!Environment.getECU().hasReadCapability( 512 ) ) {
			// The dialog has already been created at this point, but it is not shown; returning
			// false reports the failure to the caller.
			JOptionPane.showMessageDialog(parentFrame, 
				"ECU version mismatch.  Please upgrade logger software.", 
				"FAILED",
				JOptionPane.ERROR_MESSAGE);
			return false;
		}

		dashDialog.setGauge( dashData[0], dashData[1], dashData[2]);
		// Maps raw 0..255 onto 0..90 with rounding; for example, raw 20 gives 20/255*90+.5 = 7.56,
		// shown as 7.
		dashDialog.setKnockMIL( (int)((float)dashData[3] / 255F * 90F + .5F) );
		// Subtracts 40 and applies the Celsius-to-Fahrenheit formula with rounding; for example,
		// raw 133 gives 93*9/5+32.5 = 199.9, shown as 199.
		dashDialog.setCoolantMIL( (int)((float)(dashData[4]-40) * 9F/5F + 32.5F) );
		dashDialog.setCoolantOffset( dashData[5] );

		dashDialog.show();	
		ok = (dashDialog.getCloseValue() == JOptionPane.OK_OPTION);
		
		if (ok) {
			if (Environment.getECU().hasReadCapability(512)) {
				dashData[0] = dashDialog.getGaugeAddr();
				dashData[1] = dashDialog.getGaugeOffset();
				dashData[2] = dashDialog.getGaugeScale();
				// These reverse the conversions above: 7 gives 19.83+.5, stored as 20, and 199
				// gives 92.78+40.5, stored as 133, so an unedited value comes back unchanged.
				dashData[3] = (int) ( ((float)dashDialog.getKnockMIL() / 90F * 255F) +.5F);
				dashData[4] = (int) ((float)(dashDialog.getCoolantMIL() - 32) *5F/9F +40.5F);
				dashData[5] = dashDialog.getCoolantOffset();
			}
		}
		
		return ok;
	}
	
	/** Send data 'pushData'
	 */
	public void pushData() throws Exception {
		Environment.getECU().setDashTable(dashData);
		return;
	}
	
	/** Constructs thread object.
	 */
	public DashCommandThread(MainFrameJFC parentFrame) {
		super(parentFrame);
	}
}
