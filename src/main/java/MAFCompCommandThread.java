import data.Environment;

import javax.swing.JOptionPane;

public class MAFCompCommandThread extends CommandThread {

	int[] mafValues;
	int[] sdValues;

	MAFCompDialog mafCompDiag = null;

	public boolean getData() throws Exception {
		mafValues = Environment.getECU().getMAFCompTable();
		sdValues = Environment.getECU().getSDTable();
		return true;
	}

	public boolean doSwing() throws Exception {

		// Created once and reused on later runs.
		if (mafCompDiag == null) {
			mafCompDiag = new MAFCompDialog(parentFrame);
		}

		float round;
		int val;

		// sanity check: the ECU must support both read capabilities (32 and 256),
		// otherwise the logger software is out of date
		if (!(Environment.getECU().hasReadCapability(32) && Environment
				.getECU().hasReadCapability(256))) {
			JOptionPane
					.showMessageDialog(parentFrame,
							"ECU version mismatch.  Please upgrade logger software.",
							"FAILED", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// put data into dialog
		for (int i = 0; i < 9; i++) {

			// mafValues range -127 to 127 corresponding to -100 (unscaled) to
			// 100 (unscaled) percent

			if (((mafValues[i] / 128.0f) * (100.0f)) < 0) {
				round = (((mafValues[i] / 128.0f) * (100.0f)) - 0.5f);
			} else {
				round = (((mafValues[i] / 128.0f) * (100.0f)) + 0.5f);
			}

			val = (int) round;
			mafCompDiag.setMAFValue(i, val);
		}

		// put second list of data into dialog
		for (int i = 0; i < 17; i++) {

			// sdValues range -127 to 127 corresponding to 0.00 (unscaled) to
			// 2.00 (unscaled) multiplier

			if (((sdValues[i] / 128.0f) * (100.0f)) < 0) {
				round = (((sdValues[i] / 128.0f) * (100.0f)) - 0.5f);
			} else {
				round = (((sdValues[i] / 128.0f) * (100.0f)) + 0.5f);
			}

			// Shown as 100 plus the percentage. Raw 64 gives 150 and raw -128 gives 0.
			val = 100 + (int) round;

			mafCompDiag.setVEValue(i, val);
		}

		// Byte 19: bit 0 is MAP enable, bit 7 is SD enable and bits 1-6 hold the clamp.
		mafCompDiag.setMAPEnable((sdValues[19] & 0x01) == 0x01);
		mafCompDiag.setSDEnable((sdValues[19] & 0x80) == 0x80);

		// Integer math in steps of 50. Bits 0x40 give 1600 and 0x7E gives 3150.
		mafCompDiag.setMAFClamp((int) (((sdValues[19] & 0x7E) * 1600) / 64));

		mafCompDiag.show();
		// check return value
		if (mafCompDiag.getCloseValue() == JOptionPane.OK_OPTION) {

			// get data from dialog
			if (Environment.getECU().hasReadCapability(32)) {
				for (int i = 0; i < 9; i++) {
					// Inverse of the load scaling. 50% gives raw 64.
					if (((mafCompDiag.getMAFValue(i) / 100.0f) * 128.0f) < 0) {
						round = (((mafCompDiag.getMAFValue(i) / 100.0f) * (128.0f)) - 0.5f);
					} else {
						round = (((mafCompDiag.getMAFValue(i) / 100.0f) * (128.0f)) + 0.5f);
					}

					mafValues[i] = (int) round;
				}

				for (int i = 0; i < 17; i++) {
					if ((((mafCompDiag.getVEValue(i)) - 100) / 100.0f * 128.0f) < 0) {
						round = ((((mafCompDiag.getVEValue(i)) - 100) / 100.0f * 128) - 0.5f);
					} else {
						round = ((((mafCompDiag.getVEValue(i)) - 100) / 100.0f * 128) + 0.5f);
					}

					// Only entries 0..16 and 19 are rewritten. Entries 17 and 18 keep the values
					// read from the ECU.
					sdValues[i] = (int) round;
				}

				// The mask clears bits 0 and 7 before the flags are ORed in. An odd result loses
				// its low bit, so 1625 gives 65, which becomes 64; above 3150 it is held to 126.
				sdValues[19] = (Math.min(126, (int) ((mafCompDiag.getMAFClamp() / 1600.0f * 64) + 0.5f)) & 0x7E);

				if (mafCompDiag.getSDEnable()) {
					sdValues[19] |= 0x80;
				}

				if (mafCompDiag.getMAPEnable()) {
					sdValues[19] |= 0x01;
				}

			}
			return true;

		} else {
			// dialog cancelled or closed
			return false;
		}
	}

	public void pushData() throws Exception {
		Environment.getECU().setMAFCompTable(mafValues);
		Environment.getECU().setSDTable(sdValues);
	}

	public MAFCompCommandThread(MainFrameJFC parentFrame) {
		super(parentFrame);
	}

}
