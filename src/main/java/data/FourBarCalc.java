/*
 * Converts the FourBarSensor reading into a pressure relative to one atmosphere.
 */
package data;

public class FourBarCalc extends CalcRoutine {
	static final String[] reqLocs = {"FourBarSensor"};
	int ind;
	public void setInfo(TOC toc, DisplayDesc desc) {
		ind = toc.indexOf("FourBarSensor");
		if (ind == -1)
		{
			System.err.println("FourBarSensor not present!");
			ind = 0;
		}
	}
	
	protected void _reset() { }
	
	protected void _reset(float[][] allVals)
	{
		reset(allVals);
	}
	
	public float next(float[] vals) {
		// Raw 100 gives 59.49 here, then 26.32 psi, then 11.62 after taking off 14.696.
		float manBar = vals[ind]*10.0f/16.81f;
		float manPSI = manBar/255.0f*112.8f;
		float manKpa = manPSI - 14.696f;
		// Results below zero are scaled by 29.921/14.696, the ratio of one atmosphere in inches of
		// mercury to psi.
		if (manKpa < 0f) return manKpa * 29.921f/14.696f;
		return manKpa;
	}
	
	public String[] getReqLocs() {
		return reqLocs;
	}
}
