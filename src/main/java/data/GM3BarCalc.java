/*
 * Converts the GM3BarSensor reading into pressure relative to one atmosphere; raw 100 gives 17.92
 * − 14.696 = 3.22.
 */
package data;

public class GM3BarCalc extends CalcRoutine {
	static final String[] reqLocs = {"GM3BarSensor"};
	int ind;
	public void setInfo(TOC toc, DisplayDesc desc) {
		ind = toc.indexOf("GM3BarSensor");
		if (ind == -1)
		{
			System.err.println("GM3BarSensor not present!");
			ind = 0;
		}
	}

	protected void _reset() { }
	
	protected void _reset(float[][] allVals)
	{
		reset(allVals);
	}
	
	public float next(float[] vals) {
		float manPSI = vals[ind]/5.58f;
		float manKpa = manPSI-14.696f;
		// Values below zero are scaled into inches of mercury with the same 29.921/14.696 ratio.
		if (manKpa < 0f) return manKpa * 29.921f/14.696f;
		return manKpa;
  }

	public String[] getReqLocs() {
		return reqLocs;
	}
}
