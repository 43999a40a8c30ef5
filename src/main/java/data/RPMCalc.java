/*
 * Turns the RawMPR period into rpm as 3,750,000 / raw, so raw 1000 gives 3750. Readings of 32767
 * or more read as 0.
 */
package data;

public class RPMCalc extends CalcRoutine {
	static final String[] reqLocs = {"RawMPR"};
	int RawMPRind;
	public void setInfo(TOC toc, DisplayDesc desc) {
		RawMPRind = toc.indexOf("RawMPR");
		if (RawMPRind == -1)
		{
			System.err.println("RawMPR not present!");
			RawMPRind = 0;
		}
	}
	
	protected void _reset() { }

	public float next(float[] vals) {
		if (vals[RawMPRind] >= 32767.0f)
		{
			return 0;
		}
		else
		{
			return 60.0f*1000000.0f/16.0f/vals[RawMPRind];
		}
	}

	public String[] getReqLocs() {
		return reqLocs;
	}
}
