/*
 * Converts the LTFuelTrim1 byte into a trim centered at 128, at 25 per 128 counts. So 128 reads 0,
 * 64 reads −12.5, and 255 reads about 24.8; a missing column falls back to slot 0.
 */
package data;

public class LTFuelTrim1Calc extends CalcRoutine {
	static final String[] reqLocs = {"LTFuelTrim1"};
	int LTFuelTrim1ind;
	public void setInfo(TOC toc, DisplayDesc desc) {
		LTFuelTrim1ind = toc.indexOf("LTFuelTrim1");
		if (LTFuelTrim1ind == -1)
		{
			System.err.println("LTFuelTrim1 not present!");
			LTFuelTrim1ind = 0;
		}
	}
	
	protected void _reset() { }

	public float next(float[] vals) {
		return (vals[LTFuelTrim1ind]-128)*25.0f/128.0f;
	}

	public String[] getReqLocs() {
		return reqLocs;
	}
}
