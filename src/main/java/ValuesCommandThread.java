/*
 * Opens the CalcsetDialog on the shared Calcset instance. It first fetches the ECU table of
 * contents into the Dataset if the Dataset holds no data yet.
 */
import data.Calcset;
import data.Dataset;

import javax.swing.JOptionPane;

public class ValuesCommandThread extends CommandThread
{

	CalcsetDialog calcDialog = null;

	public boolean getData() throws Exception
	{
		if (!Dataset.getInstance().hasData())
			Dataset.getInstance().getECUTOC();
		return true;
	}

	public boolean doSwing() throws Exception
	{
		if (calcDialog == null)
			calcDialog = new CalcsetDialog(parentFrame);
		calcDialog.initialize(Calcset.getInstance());
		calcDialog.show();
		if (calcDialog.getCloseValue() == JOptionPane.OK_OPTION)
			calcDialog.doUpdate();
		// Always returns false, and pushData does nothing; the OK path calls doUpdate here
		// instead.
		return false;
	}

	public void pushData() throws Exception
	{
	}

	public ValuesCommandThread(MainFrameJFC parent)
	{
		super(parent);
	}
}
