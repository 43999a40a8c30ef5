import data.Environment;

import javax.swing.JOptionPane;

/** TPS table settings */
public class TPSCommandThread extends CommandThread
{
	int [] tpsData;
	TPSDialog tpsDialog = null;

	public boolean getData() throws Exception
	{
		tpsData = Environment.getECU().getTPSTable();
		return true;
	}

	public boolean doSwing() throws Exception
	{
		if (tpsDialog == null)
			tpsDialog = new TPSDialog(parentFrame);
		if (Environment.getECU().hasReadCapability(1024))
		{
			// Flag bits in tpsData[2]: 8 is adjust TPS, 2 is disable idle, 4 is moving idle, 1 is
			// fake idle.
			tpsDialog.setAdjustTPS((tpsData[2] & 8) != 0);
			tpsDialog.setTPSOffset(tpsData[0]);
			// tpsData[1] stores the scale as an offset from 128, shown here as a percent: 0 gives
			// 100%, -64 gives 50%, 64 gives 150%. Anything below -128 clamps to 0%.
			float f = ((float)(128+tpsData[1]))/128.0f*100.0f;
			int percent;
			if (f < 0.0f)
				percent = 0;
			else
				percent = (int)(f+0.5f);
			tpsDialog.setTPSScale(percent);
			tpsDialog.setDisableIdle((tpsData[2]&2)!=0);
			tpsDialog.setMovingIdle((tpsData[2]&4)!=0);
			tpsDialog.setFakeIdle((tpsData[2]&1)!=0);

			tpsDialog.show();
			// Any close other than OK (0) returns here and leaves tpsData as it was read.
			if (tpsDialog.getCloseValue() != JOptionPane.OK_OPTION)
				return false;
			// Copy the dialog values back into the table
			if (Environment.getECU().hasReadCapability(1024))
			{
				// The ECU's byte holds offsets of -127..128, so -128 is held to -127.
				tpsData[0] = Math.max(-127, tpsDialog.getTPSOffset());
				// This is the inverse of the read conversion: 150% gives 192, stored as 64, and 0%
				// gives -128. The byte holds up to 255 (199%), so the dialog's 200% is held there.
				float scaleF = ((float)tpsDialog.getTPSScale()/100.0f)*128.0f;
				if (scaleF < 0.0f)
					tpsData[1] = -128;
				else
					tpsData[1] = Math.min(255, (int)(scaleF+0.5f)) - 128;
				// percent is reused here to collect flag bits, using the same layout that was read
				// above.
				percent = 0;
				if (tpsDialog.getAdjustTPS())
					percent |= 8;
				if (tpsDialog.getDisableIdle())
					percent |= 2;
				if (tpsDialog.getMovingIdle())
					percent |= 4;
				if (tpsDialog.getFakeIdle())
					percent |= 1;
				tpsData[2] = percent;
			}
			return true;
		}
		// Reached only when the ECU lacks read capability 1024.
		JOptionPane.showMessageDialog(parentFrame,
				"ECU version mismatch.  Please upgrade logger software.",
				"FAILED",
				JOptionPane.ERROR_MESSAGE);
		return false;
	}

	public void pushData() throws Exception	/* Pushes stuff out */
	{
		Environment.getECU().setTPSTable(tpsData);
	}

	public TPSCommandThread(MainFrameJFC parent)
	{
		super(parent);
	}
}
