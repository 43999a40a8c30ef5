/*
 * Reads the ECU fuel table, lets the user edit it as percentages in FuelDialog, and writes it
 * back. getData fills values, and pushData sends values to the ECU. doSwing converts entries 0 to
 * 15, entry 16 and the dead time in entry 17 to display units, then after OK converts the edited
 * numbers back into values in place. doSwing needs getData to have run first, and the dialog is
 * created once and reused.
 */
import data.Environment;

import javax.swing.JOptionPane;

public class FuelCommandThread extends CommandThread {
    int values[];
    FuelDialog fuelDiag = null;

    public boolean getData() throws Exception {
        values = Environment.getECU().getFuelTable();
        return true;
    }
    public boolean doSwing() throws Exception {
        if (fuelDiag == null) {
            fuelDiag = new FuelDialog(parentFrame);
        }
        int popValue = Integer.MAX_VALUE;
        if (Environment.getECU().hasReadCapability(1)) {

            for (int i = 0; i < 17; i++) {
                int value = values[i];
                // Entries 0 to 15 become value/256 as a percentage, so 128 gives 50. Entry 16 is
                // shifted down by 100, so 256 gives 0.
                float pctValue = i < 16 ? (float) value / 256.0f * 100.0f :
                                          (float) value / 256.0f * 100.0f - 100.0f;
                // Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
                int iPctValue = pctValue < 0 ? (int) (pctValue - 0.5f) :
                                               (int) (pctValue + 0.5f);
                fuelDiag.setValue(i, iPctValue);
                if (i < 16) {
                    // For example, 5 then -3 gives -3, because the smaller magnitude wins. 3 then
                    // -5 gives 0, because the signs differ.
                    if (Math.abs(iPctValue) < Math.abs(popValue))
                        popValue = iPctValue;
                    else if (CommandHandler.sign(iPctValue) != CommandHandler.sign(popValue)) {
                        // pop value must be zero (or undefined)
                        popValue = 0;
                    }
                }
            }
            fuelDiag.setOffsetValue(popValue);
            // The dead time is shown as the raw count times 15, so 4 shows 60.
            fuelDiag.setDeadTime(values[17] * 15);

            fuelDiag.show();
            // Anything but OK_OPTION returns false and leaves values as read.
            if (fuelDiag.getCloseValue() != JOptionPane.OK_OPTION) {
                return false;
            }
            // grab data from display
            if (Environment.getECU().hasReadCapability(1)) {
                for (int i = 0; i < 17; i++) {
                    int value = fuelDiag.getValue(i);
                    // Inverse of the display conversion: 50 gives 128, and 0 in entry 16 gives
                    // 256.
                    float setValue = i < 16 ? (float) value / 100.0f * 256.0f :
                                              (float) (value + 100.0f) * 256.0f / 100.0f;
                    int iSetValue = setValue < 0 ? (int) (setValue - 0.5f) :
                                                   (int) (setValue + 0.5f);
                    values[i] = iSetValue;
                }
                int iDeadTime = fuelDiag.getDeadTime();
                float fDeadTime = (float) iDeadTime / 15.0f;
                // Rounds back to the nearest count: 67 / 15 = 4.47 gives 4.
                iDeadTime = (int) (fDeadTime + 0.5f);
                values[17] = iDeadTime;
            }
            return true;

        }
        else {
            JOptionPane.showMessageDialog(parentFrame, "ECU version mismatch.  Please upgrade logger software.", "FAILED", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
    public void pushData() throws Exception {
        Environment.getECU().setFuelTable(values);
    }

    public FuelCommandThread(MainFrameJFC mainFrame) {
        super(mainFrame);
    }
}
