/*
 * Computes a frequency-style quotient from the AvgAirVolPerRev and RawMPR samples. setInfo must
 * run first to find both columns in the TOC.
 */
package data;

public class FinalHzCalc extends CalcRoutine {
	static final String[] reqLocs = {"AvgAirVolPerRev", "RawMPR"};
	int airInd, mprInd;
	public void setInfo(TOC toc, DisplayDesc desc) {
		airInd = toc.indexOf("AvgAirVolPerRev");
		mprInd = toc.indexOf("RawMPR");
		// A missing column is reported and falls back to slot 0, so next still runs but reads that
		// slot instead.
		if (airInd == -1) {
			System.err.println("AvgAirVolPerRev not present!");
			airInd = 0;
		}
		if (mprInd == -1)
		{
			System.err.println("AirFlowCalc: RawMPR not present!");
			mprInd = 0;
		}
	}
	
	protected void _reset() { }

	protected void _reset(float[][] allVals)
	{
		reset(allVals);
	}
	
	public float next(float[] vals) {
		// A zero RawMPR returns 0 rather than dividing; air 50 with MPR 4022 gives 50 × 804.4 /
		// 4022 = 10.0.
		if (vals[mprInd] == 0)
			return 0f;
		return vals[airInd] * 804.4f / vals[mprInd];
	}

	public String[] getReqLocs() {
		return reqLocs;
	}
}
