/*
 * Scales the KnockRetard byte onto 0–90, so 51 reads 18 and 255 reads 90. A missing column falls
 * back to slot 0.
 */
package data;

public class KnockRetardCalc extends CalcRoutine {
	static final String[] reqLocs = {"KnockRetard"};
	int ind;
	public void setInfo(TOC toc, DisplayDesc desc) {
		ind = toc.indexOf("KnockRetard");
		if (ind == -1)
		{
			System.err.println("KnockRetard not present!");
			ind = 0;
		}
	}
	
	protected void _reset() { }

	public float next(float[] vals) {
		return vals[ind]/255f * 90f;
	}

	public String[] getReqLocs() {
		return reqLocs;
	}
}
