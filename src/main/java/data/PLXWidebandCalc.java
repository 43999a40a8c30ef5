package data;

public class PLXWidebandCalc extends CalcRoutine {
	static final String[] reqLocs = {"PLXWidebandO2Sensor"};
	int ind;
	public void setInfo(TOC toc, DisplayDesc desc) {
		ind = toc.indexOf("PLXWidebandO2Sensor");
		if (ind == -1)
		{
			System.err.println("PLXWidebandO2Sensor not present!");
			ind = 0;
		}
	}
	
	protected void _reset() { }
	
	protected void _reset(float[][] allVals)
	{
		reset(allVals);
	}
	
	/**
	 * Each raw step adds 2/51, so raw 0 gives about 10.02 and raw 255 about 20.02.
	 */
	public float next(float[] vals) {
		// Offset the raw reading by 0.5 and scale it onto an AFR starting at 10
		return (vals[ind] + .5f) / 51f * 2f + 10;
	}
	
	public String[] getReqLocs() {
		return reqLocs;
	}

}
