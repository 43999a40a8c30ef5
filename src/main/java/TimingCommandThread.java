/*
 * Reads the ECU's ignition advance table and loads its first 16 entries into a reused
 * TimingDialog. After OK, it copies the slider values back into the same array, which pushData
 * writes to the ECU. getData must run before doSwing so that values is filled. doSwing returns
 * true only when OK was pressed on a capable ECU.
 */
import data.Environment;

import javax.swing.JOptionPane;

/** Timing table settings */
public class TimingCommandThread extends CommandThread
{
	int [] values;
	TimingDialog tmgDiag = null;

	public boolean getData() throws Exception
	{
		values = Environment.getECU().getIgnAdvTable();
		return true;
	}

	public boolean doSwing() throws Exception
	{
		if (tmgDiag == null)
			tmgDiag = new TimingDialog(parentFrame);
		if (Environment.getECU().hasReadCapability(2))
		{
			// setValue shows any entry outside -8..12 as 0, so such an entry comes back as 0 after
			// OK.
			for (int i=0; i < 16; i++)
				tmgDiag.setValue(i, values[i]);
			tmgDiag.show();
			if (tmgDiag.getCloseValue() != JOptionPane.OK_OPTION)
				return false;
			// Copy the dialog values back into the table
			if (Environment.getECU().hasReadCapability(2))
			{
				for (int i=0; i < 16; i++)
					values[i] = tmgDiag.getValue(i);
			}
			return true;
		}
		JOptionPane.showMessageDialog(parentFrame,
				"ECU version mismatch.  Please upgrade logger software.",
				"FAILED",
				JOptionPane.ERROR_MESSAGE);
		return false;
	}

	public void pushData() throws Exception	/* Pushes stuff out */
	{
		Environment.getECU().setIgnAdvTable(values);
	}

	public TimingCommandThread(MainFrameJFC parent)
	{
		super(parent);
	}
}
