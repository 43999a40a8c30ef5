/*
 * Reads the ECU's stored trouble codes and its diagnostic-settings word, then shows them in a
 * reused DTCDialog. The user's choice is written back. getData fills dtcs and miscVals on a
 * background thread. doSwing shows the dialog on the event thread and rebuilds miscVals[1] from
 * its checkboxes. pushData then writes the settings to the ECU.
 */
import car.ECUDTC;

import data.Environment;
import data.Formatter;

import java.util.Vector;

import javax.swing.JOptionPane;

/** 
  * Reads the trouble codes and diagnostic settings, shows them and
  * writes the settings back (clearing the codes if asked)
  */
public class DTCCommandThread extends CommandThread {
    Vector dtcs = null;
    int miscVals[] = null;
    DTCDialog dtcDialog = null; // reused between runs

    public boolean getData() throws Exception {
        dtcs = Environment.getECU().getDTCs();
        miscVals = Environment.getECU().getMiscTools();
        return true;
    }

    public boolean doSwing() throws Exception {
        if(dtcDialog == null)
            dtcDialog = new DTCDialog(parentFrame);

        // set the table vals
        dtcDialog.resetCells();

        for(int i = 0; i < dtcs.size(); i++) {
            Integer dtcCode = (Integer)dtcs.elementAt(i);
            dtcDialog.addDTC(Formatter.toHex4(dtcCode),
                ECUDTC.getDTCDesc(Environment.getECU().getECUID(), dtcCode));
        }
        
        // Bits 0 to 6 of miscVals[1] each map to one checkbox, from evap/EGR/MDP (0x01) up to idle
        // (0x40).
        dtcDialog.set_evap_egr_mdp((miscVals[1] & 0x01) != 0);
        dtcDialog.set_cat_o2((miscVals[1] & 0x02) != 0);
        dtcDialog.set_misfire((miscVals[1] & 0x04) != 0);
        dtcDialog.set_fueltrim((miscVals[1] & 0x08) != 0);
        dtcDialog.set_trans((miscVals[1] & 0x10) != 0);
        dtcDialog.set_closedloop((miscVals[1] & 0x20) != 0);
        dtcDialog.set_idle((miscVals[1] & 0x40) != 0);
        
        dtcDialog.show();
        // Returning false when the window was closed with its close box skips pushData, so nothing
        // is written to the ECU.
        if((dtcDialog.getCloseValue() != JOptionPane.OK_OPTION) &&
           (dtcDialog.getCloseValue() != JOptionPane.CANCEL_OPTION))
            return false;

        // collect the diagnostic flags from the dialog
        miscVals[1] = 0;
        // The word is rebuilt from zero so that an unchecked box clears its bit. Checking only
        // misfire and idle gives 0x04|0x40 = 0x44. All other entries of miscVals go back
        // unchanged.
        if(dtcDialog.get_evap_egr_mdp()) miscVals[1] |= 0x01;
        if(dtcDialog.get_cat_o2()) miscVals[1] |= 0x02;
        if(dtcDialog.get_misfire()) miscVals[1] |= 0x04;
        if(dtcDialog.get_fueltrim()) miscVals[1] |= 0x08;
        if(dtcDialog.get_trans()) miscVals[1] |= 0x10;
        if(dtcDialog.get_closedloop()) miscVals[1] |= 0x20;
        if(dtcDialog.get_idle()) miscVals[1] |= 0x40;

        return true;
    }

    /**
     * Cancel clears the codes first and then still writes the settings; OK only writes the
     * settings.
     */
    public void pushData() throws Exception {
        // clear codes, if asked
        if(dtcDialog.getCloseValue() == JOptionPane.CANCEL_OPTION)
            Environment.getECU().clearDTCs();

        // push diag info
        if((dtcDialog.getCloseValue() == JOptionPane.OK_OPTION) ||
           (dtcDialog.getCloseValue() == JOptionPane.CANCEL_OPTION))
            Environment.getECU().setMiscTools(miscVals);

        // drop refs to help gc
        dtcs = null;
        miscVals = null;
    }

    public DTCCommandThread(MainFrameJFC frame) {
        super(frame);
    }
}
