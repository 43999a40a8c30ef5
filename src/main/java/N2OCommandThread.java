/*
 * Runs a command cycle for the N2O table. getData reads the raw table into n2oData, and doSwing
 * converts its values to display units for an N2ODialog. pushData writes the array back with
 * setN2OTable. doSwing changes n2oData only after an OK close; on any other close, or when the ECU
 * lacks capability 8192, it returns false before any change. The dialog is created once and reused
 * on later runs.
 */
import data.Environment;

import javax.swing.JOptionPane;

public class N2OCommandThread extends CommandThread
{
  /**
   * Raw table bytes from the ECU, laid out as in the comments inside doSwing.
   */
  int[] n2oData;
  N2ODialog n2oDialog = null;
 
  public N2OCommandThread(MainFrameJFC jfc)
  {
    super(jfc);
  }

  public boolean getData() throws Exception
  {
    n2oData = Environment.getECU().getN2OTable();

    return true;
  }

  public boolean doSwing() throws Exception
  {
    if (n2oDialog == null) {
      n2oDialog = new N2ODialog(parentFrame);
    }

    // Enable switch (0x80 @ n2oData[5])
    // n2o   lo rpm (0-7969 @ n2oData[0])
    // n2o   hi rpm (0-7969 @ n2oData[1])
    // n2o      tps ((n2oData[2] - 32) * 100 / 223 % @ n2oData[2])
    // n2o    speed (2 * 0.62mph * n2oData[3] @ n2oData[3])
    // n2o    knock (90 * (n2oData[4]/255) @ n2oData[4])

    if (Environment.getECU().hasReadCapability(8192)) {
      n2oDialog.setN2OEnable((n2oData[5] & 0x80) != 0);
      // Adding 0.5 before the int cast rounds to the nearest whole number. For TPS, raw 32 shows
      // 0% and raw 255 shows (223 * 100 / 223) = 100%.
      n2oDialog.setLoRPM( (int)(n2oData[0] * (8000.0f / 256.0f) + 0.5f) );
      n2oDialog.setHiRPM( (int)(n2oData[1] * (8000.0f / 256.0f) + 0.5f) );
      n2oDialog.setTPS( (int)((n2oData[2] - 32.0f) * 100.0f / 223.0f + 0.5f) );
      n2oDialog.setSpeed( (int)(n2oData[3] * 2.0f * 0.62125f + 0.5f) );
      n2oDialog.setKnock( (int)(n2oData[4] / 255.0f * 90.0f + 0.5f) );

      n2oDialog.show();

      // Only an OK close continues; CLOSED and CANCEL both return false with n2oData untouched.
      if (n2oDialog.getCloseValue() != JOptionPane.OK_OPTION) {
        return false;
      }

      if (Environment.getECU().hasReadCapability(8192)) {
        // Clears only the enable bit, so other bits in byte 5, such as the 0x40 that MiscDialog's
        // FPS toggle uses, keep their values.
        int bits = n2oData[5] & ~0x80;

        if (n2oDialog.getN2OEnable()) {
          bits |= 0x80;
        }
        
        // These are the inverses of the conversions above. For example, 4000 rpm / 31.25 gives raw
        // 128; 8000 rpm, like a speed past 317 mph, is held to 255.
        n2oData[5] = bits;
        n2oData[0] = Math.min(255, (int)(n2oDialog.getLoRPM() / (8000.0f / 256.0f) + 0.5f));
        n2oData[1] = Math.min(255, (int)(n2oDialog.getHiRPM() / (8000.0f / 256.0f) + 0.5f));
        // TPS and knock are not capped. A TPS of 100% gives 223 + 32 = 255, and a knock of 90
        // gives 255.
        n2oData[2] = (int)(n2oDialog.getTPS() * 223.0f / 100.0f + 32.0f + 0.5f);
        n2oData[3] = Math.min(255, (int)(n2oDialog.getSpeed() / 2.0f / 0.62125f + 0.5f));
        n2oData[4] = (int)(n2oDialog.getKnock() / 90.0f * 255.0f + 0.5f);
      }

      return true;
    } else {
      JOptionPane.showMessageDialog(parentFrame,
                                    "ECU version mismatch.  Please upgrade logger software.",
                                    "FAILED",
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  public void pushData() throws Exception
  {
    Environment.getECU().setN2OTable(n2oData);
  }
}
