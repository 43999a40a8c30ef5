/*
 * Converts the LTFuelTrim2 byte into a trim centered at 128, at 25 per 128 counts. So 128 reads 0,
 * 64 reads −12.5, and 255 reads about 24.8; a missing column falls back to slot 0.
 */
package data;

public class LTFuelTrim2Calc extends CalcRoutine {
	static final String[] reqLocs = {"LTFuelTrim2"};
	int LTFuelTrim2ind;
	public void setInfo(TOC toc, DisplayDesc desc) {
		LTFuelTrim2ind = toc.indexOf("LTFuelTrim2");
		if (LTFuelTrim2ind == -1)
		{
			System.err.println("LTFuelTrim2 not present!");
			LTFuelTrim2ind = 0;
		}
	}
	
	protected void _reset() { }

	public float next(float[] vals) {
		return (vals[LTFuelTrim2ind]-128)*25.0f/128.0f;
	}

	public String[] getReqLocs() {
		return reqLocs;
	}
}
