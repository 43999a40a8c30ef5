/*
 * Reads the ECU's knock settings as a raw pair of values, lets the user edit them as an RPM and a
 * percentage in a dialog, and writes the pair back. getData fills knockData, doSwing converts both
 * entries for display and stores the edited values back into the same array, and pushData sends
 * that array to the ECU.
 */
import data.Environment;

import javax.swing.JOptionPane;

/**
 * Thread class to read, edit and write the knock table settings of the ECU.
 */
public class KnockCommandThread extends CommandThread {
    KnockDialog knockDialog = null;
    int[] knockData;
    
    public KnockCommandThread(MainFrameJFC parentFrame) {
        super(parentFrame);
    }
    
    public boolean getData() throws Exception {
        knockData = Environment.getECU().getKnockTable();
        return true;
    }
    
    public boolean doSwing() throws Exception {
        // The dialog is created on first use and reused afterwards.
        if (knockDialog == null) {
            knockDialog = new KnockDialog(parentFrame);
        }
        
        if (!Environment.getECU().hasReadCapability(4096)) {
            JOptionPane.showMessageDialog(parentFrame, "ECU version mismatch.  Please upgrade logger software.", "FAILED", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        // A raw value of 64 gives 64 × 31.25 + 0.5 = 2000.5, truncated to 2000.
        knockDialog.setRPM((int)(knockData[0]*31.25f+0.5f));
        // A raw value of 143 gives 111 × 100 / 223 ≈ 49.8, rounded to 50; results below 0 or above
        // 100 are clamped.
        float tableIndex = (knockData[1]-32.0f)*100/223;
        int percentValue;
        if (tableIndex<0) {
            percentValue = 0;
        } else if (tableIndex> 100) {
            percentValue = 100;
        } else {
            percentValue = (int)(tableIndex + 0.5f);
        }
        
        knockDialog.setTPS(percentValue);
        
        knockDialog.show();
        
        // A cancelled dialog returns false before knockData is changed.
        if (knockDialog.getCloseValue() != JOptionPane.OK_OPTION)
            return false;
        
        if (Environment.getECU().hasReadCapability(4096)) {
            int rpmVal;
            // Inverse conversions, rounded and capped at 255: 2000 gives 64, and 50% gives 111.5 +
            // 32 + 0.5 = 144, so a value can shift by one on a round trip.
            rpmVal = (int)(knockDialog.getRPM()/31.25f+0.5f);
            if (rpmVal > 255)
                rpmVal = 255;
            knockData[0] = rpmVal;
            
            percentValue = knockDialog.getTPS();
            rpmVal = (int)(percentValue*223/100f+32+0.5f);
            if (rpmVal > 255)
                rpmVal = 255;
            knockData[1] = rpmVal;
        }
        
        return true;
    }

    public void pushData() throws Exception {
        Environment.getECU().setKnockTable(knockData);
    }
}
