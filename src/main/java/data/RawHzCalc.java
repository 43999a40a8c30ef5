/*
 * Computes the same quotient as FinalHzCalc but reads AvgAirVolPerRevX for the numerator. setInfo
 * must run before next.
 */
package data;

public class RawHzCalc extends CalcRoutine {
	static final String[] reqLocs = {"AvgAirVolPerRevX", "RawMPR"};
	int airInd, mprInd;
	public void setInfo(TOC toc, DisplayDesc desc) {
		airInd = toc.indexOf("AvgAirVolPerRevX");
		mprInd = toc.indexOf("RawMPR");
		if (airInd == -1) {
			System.err.println("AvgAirVolPerRevX not present!");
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
		// A zero RawMPR returns 0; air 100 with MPR 8044 gives 100 × 804.4 / 8044 = 10.0.
		if (vals[mprInd] == 0)
			return 0f;
		return vals[airInd] * 804.4f / vals[mprInd];
	}

	public String[] getReqLocs() {
		return reqLocs;
	}
}
