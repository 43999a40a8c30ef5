/*
 * Reads the antilag table from the ECU, converts its four raw bytes into timing, fuel and RPM
 * values for an ALSDialog, and after OK converts the edited values back into the same array.
 * getData fills alsData, doSwing reads and rewrites it, and pushData sends it to the ECU, so
 * doSwing needs getData to have run first.
 */
import data.Environment;

import javax.swing.JOptionPane;

public class ALSCommandThread extends CommandThread {
    int[] alsData;
    ALSDialog alsDialog = null;


    public boolean getData() throws Exception {
        alsData = Environment.getECU().getALSTable();
        
        return true;
    }

    
    public boolean doSwing() throws Exception {
        // show config dialog
        if (alsDialog == null) {
            alsDialog = new ALSDialog( parentFrame );
        }

        if (Environment.getECU().hasReadCapability(64)) {
            // convert ALS data for display
            alsDialog.setALSEnable((alsData[0] & 1) != 0);
            alsDialog.setClutchEnable((alsData[0] & 2) != 0);
            
            // timing rounds half away from zero, fuel never goes below zero
	        float fTemp = (alsData[1] / 255.0F * 90.0F) - 61.5F;
	        // Raw 204 gives 204/255*90-61.5 = 10.5, which rounds to 11.
	        alsDialog.setTiming( (int)(fTemp < 0.0F ? fTemp - 0.5F : fTemp + 0.5F) );
	        fTemp = alsData[2] / 128.0F * 100.0F;
	        // Raw 64 gives 64/128*100 = 50 percent.
	        alsDialog.setFuel( (int)(fTemp < 0.0F ? 0.0F : fTemp + 0.5F) );
	        // Raw 96 gives 96*31.25 = 3000 rpm.
	        alsDialog.setRPM( (int)(alsData[3] * 31.25F + 0.5F) );
            
            // now display the dialog
            alsDialog.show();
            
            // check return value
            if (alsDialog.getCloseValue() != JOptionPane.OK_OPTION) {
                // Cancel or closing the window leaves alsData as it was read.
                return false;
            }
            
            if (Environment.getECU().hasReadCapability(64)) {
                // convert ALS data for storage
                int alsVal = 0;
                // Starts from zero, so only bit 0 (antilag) and bit 1 (clutch) can be set in the
                // stored byte.
                if (alsDialog.getALSEnable())
                    alsVal |= 1;
                if (alsDialog.getClutchEnable())
                    alsVal |= 2;
                alsData[0] = alsVal;
	            // Inverse of the display conversion: 10 degrees gives 71.5/90*255, about 202.6,
	            // stored as 203.
	            fTemp = ((alsDialog.getTiming() + 61.5F) / 90.0F) * 255.0F;
	            alsData[1] = (int)(fTemp < 0.0F ? fTemp - 0.5F : fTemp + 0.5F);
	            fTemp = (alsDialog.getFuel() / 100.0F) * 128.0F;
	            alsData[2] = (int)(fTemp < 0.0F ? 0.0F : fTemp + 0.5F);
	            alsData[3] = (int)(alsDialog.getRPM() / 31.25F + 0.5F);
		        // RPM is limited to one byte: 9000 rpm gives 288, stored as 255.
		        if (alsData[3] > 255)
		            alsData[3] = 255;
            }
            
            return true;
        } else {
            // not supported, display message
            JOptionPane.showMessageDialog( parentFrame, 
                "ECU version mismatch.  Please upgrade logger software.", 
                "FAILED", JOptionPane.ERROR_MESSAGE);
            
            return false;
        }
    }


    public void pushData() throws Exception {
        Environment.getECU().setALSTable(alsData);
    }
    
    
    public ALSCommandThread( MainFrameJFC parentFrame ) {
        super( parentFrame );
    }
}
