/*
 * Converts MDPSensor into pressure relative to 14.696. Raw 50 gives 9.21, then −5.49, which the
 * negative branch scales by 29.921/14.696 to about −11.17.
 */
package data;

public class MDPCalc extends CalcRoutine {
	static final String[] reqLocs = {"MDPSensor"};
	int ind;
	public void setInfo(TOC toc, DisplayDesc desc) {
		ind = toc.indexOf("MDPSensor");
		if (ind == -1)
		{
			System.err.println("MDPSensor not present!");
			ind = 0;
		}
	}
	
	protected void _reset() { }
	
	protected void _reset(float[][] allVals)
	{
		reset(allVals);
	}
	
	public float next(float[] vals) {
		float barometer = vals[ind]/5.52f + 0.15f;
		float psi = barometer-14.696f;
		if (psi < 0f) return psi * 29.921f/14.696f;
		return psi;
	}
	
	public String[] getReqLocs() {
		return reqLocs;
	}
}
