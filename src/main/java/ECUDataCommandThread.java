/*
 * Runs the ECU captured-values selection as a command. getData fetches the ECU TOC, and doSwing
 * shows the dialog, creating it once and then reusing it, and reports whether it closed with
 * approval. pushData applies the dialog's extra TOC, so it needs doSwing to have created ecuDiag
 * first.
 */
import data.Dataset;

public class ECUDataCommandThread extends CommandThread {
    ECUDataDialog ecuDiag = null;

    public boolean getData() throws Exception {
        Dataset.getInstance().getECUTOC();
        return true;
    }

    public boolean doSwing() throws Exception {
        if (ecuDiag == null) {
            ecuDiag = new ECUDataDialog(parentFrame);
        }
        ecuDiag.initialize();
        ecuDiag.show();
        return (ecuDiag.getCloseValue() == ECUDataDialog.APPROVE_OPTION);
    }

    public void pushData() throws Exception {
        ecuDiag.pushUpdates();
    }

    public ECUDataCommandThread(MainFrameJFC mainFrame) {
        super(mainFrame);
    }
}
