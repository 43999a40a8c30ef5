/*
 * Records a close of the TPS dialog's window as 2, JOptionPane.CANCEL_OPTION, then hides the
 * dialog so show returns.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the window counts as cancel */
class TPSDialogWindowListener
	extends WindowAdapter
{
	private final TPSDialog owner;

	public void windowClosing(WindowEvent e)
	{
		owner.returnValue = 2;
		owner.setVisible(false);
	}


	TPSDialogWindowListener(TPSDialog c) {
		super();
		owner = c;
	}

}
