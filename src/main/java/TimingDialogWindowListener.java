import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the window leaves the close value at -1 */
class TimingDialogWindowListener
	extends WindowAdapter
{
	private final TimingDialog owner;

	public void windowClosing(WindowEvent e)
	{
		// Window close gives -1, which callers treat like any non-OK close.
		owner.returnValue = -1;
		owner.setVisible(false);
	}


	TimingDialogWindowListener(TimingDialog c) {
		super();
		owner = c;
	}

}
