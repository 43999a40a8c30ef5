import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Handles window closing events by setting the return value
 * to -1 and hiding the dialog.
 */
class FuelDialogWindowAdapter extends WindowAdapter {

    public void windowClosing(WindowEvent e) {
        // Closing through the window frame counts as neither OK nor Cancel.
        owner.returnValue = -1;
        owner.setVisible(false);
    }

    private final FuelDialog owner;
    
    FuelDialogWindowAdapter(FuelDialog owner) {
    	super();
    	this.owner = owner;
    }
}
