/*
 * Turns SelectedLTFTVal into a trim centered at 128, at 25 per 128 counts. So 128 reads 0, 0 reads
 * −25, and 255 reads about 24.8.
 */
package data;

public class LTFTCalc extends CalcRoutine {
	static final String[] reqLocs = {"SelectedLTFTVal"};
	int LTFTind;
	public void setInfo(TOC toc, DisplayDesc desc) {
		LTFTind = toc.indexOf("SelectedLTFTVal");
		if (LTFTind == -1)
		{
			System.err.println("SelectedLTFTVal not present!");
			LTFTind = 0;
		}
	}
	
	protected void _reset() { }

	public float next(float[] vals) {
		// The arithmetic runs in double and is narrowed to float only at the end.
		return (float)((vals[LTFTind]-128)*25.0/128.0);
	}

	public String[] getReqLocs() {
		return reqLocs;
	}
}
