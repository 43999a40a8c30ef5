/*
 * Reads the ECU's RPM table, plus its misc control bits under read capability 128, lets the user
 * edit them in an RPMDialog, and writes them back. getData fills rpmData and miscBits. doSwing
 * copies them into the dialog and, after OK, back out again. pushData sends both to the ECU.
 * Capability 8 uses the first three table entries, while capability 128 uses six entries plus bit
 * 0x40 of miscBits for clutch cut.
 */
import data.Environment;

import javax.swing.JOptionPane;

public class RPMSCommandThread extends CommandThread
{
    int rpmData[];
    int miscBits;
    RPMDialog rpmDialog = null;

    public boolean getData() throws Exception
    {
	rpmData = Environment.getECU().getRPMTable();
	if (Environment.getECU().hasReadCapability(128))
	    miscBits = Environment.getECU().getMiscBitsControl();

	return true;
    }

    public boolean doSwing() throws Exception 
    {
	// The dialog is created once and reused on later runs of this command.
	if (rpmDialog == null)
	    rpmDialog = new RPMDialog(parentFrame);

	rpmDialog.setCapability();

	if (Environment.getECU().hasReadCapability(8)) {
	    rpmDialog.setIdleRPM(rpmData[0]);
	    rpmDialog.setLaunchRPM(rpmData[1]);
	    rpmDialog.setRevRPM(rpmData[2]);
	} else if (Environment.getECU().hasReadCapability(128)) {
	    rpmDialog.setIdleRPM(rpmData[0]);
	    rpmDialog.setLaunchRPM(rpmData[1]);
	    rpmDialog.setRevRPM(rpmData[2]);
	    rpmDialog.setShiftRPM(rpmData[3]);
	    // Converts the stored entry to the shown speed: 40 gives 40*2*0.62125 = 49.7, and adding
	    // 0.5 then truncating yields 50.
	    rpmDialog.setLaunchSpeed((int)(rpmData[4] * 2f * .62125f + .5f));
	    // Stored in steps of 32, so a stored 3 shows as 96.
	    rpmDialog.setIdleFCOffset(rpmData[5] * 32);
	    rpmDialog.setClutchEnabled((miscBits & 0x40) != 0);
	}  else {
	    JOptionPane.showMessageDialog(parentFrame, 
					  "ECU version mismatch.  Please upgrade logger software.",
					  "FAILED",
					  JOptionPane.ERROR_MESSAGE);
	    return false;
	}
	
	rpmDialog.show();
	
	// Cancel or close returns false with rpmData and miscBits left as read.
	if (rpmDialog.getCloseValue() != JOptionPane.OK_OPTION)
	    return false;

	if (Environment.getECU().hasReadCapability(8)) {
	    rpmData[0] = rpmDialog.getIdleRPM();
	    rpmData[1] = rpmDialog.getLaunchRPM();
	    rpmData[2] = rpmDialog.getRevRPM();
	} else if (Environment.getECU().hasReadCapability(128)) {
	    rpmData[0] = rpmDialog.getIdleRPM();
	    rpmData[1] = rpmDialog.getLaunchRPM();
	    rpmData[2] = rpmDialog.getRevRPM();
	    rpmData[3] = rpmDialog.getShiftRPM();
	    // Inverse of the load conversion. 50 mph gives 50/2/0.62125 = 40.2, which rounds back to
	    // 40; past 317 mph it is held to 255.
	    rpmData[4] = Math.min(255, (int)(rpmDialog.getLaunchSpeed() / 2f / .62125f + .5f));
	    // Rounds to the nearest step of 32: 100 gives 3.125 + 0.5, which truncates to 3.
	    rpmData[5] = (int)(rpmDialog.getIdleFCOffset() / 32f + .5f);
	    // Sets or clears bit 0x40 to match the checkbox.
	    if (rpmDialog.getClutchEnabled())
		miscBits |= 0x40;
	    else
		miscBits &= 0xbf;
	}

	return true;
    }

    public void pushData() throws Exception
    {
	Environment.getECU().setRPMTable(rpmData);
	if (Environment.getECU().hasReadCapability(128))
	    Environment.getECU().setMiscBitsControl(miscBits);
    }
    
    public RPMSCommandThread(MainFrameJFC parent){
	super(parent);
    }
}
