/*
 * Converts the LTFuelTrim3 byte into a trim centered at 128, at 25 per 128 counts. So 128 reads 0,
 * 64 reads −12.5, and 255 reads about 24.8; a missing column falls back to slot 0.
 */
package data;

public class LTFuelTrim3Calc extends CalcRoutine {
	static final String[] reqLocs = {"LTFuelTrim3"};
	int LTFuelTrim3ind;
	public void setInfo(TOC toc, DisplayDesc desc) {
		LTFuelTrim3ind = toc.indexOf("LTFuelTrim3");
		if (LTFuelTrim3ind == -1)
		{
			System.err.println("LTFuelTrim3 not present!");
			LTFuelTrim3ind = 0;
		}
	}
	
	protected void _reset() { }

	public float next(float[] vals) {
		return (vals[LTFuelTrim3ind]-128)*25.0f/128.0f;
	}

	public String[] getReqLocs() {
		return reqLocs;
	}
}
