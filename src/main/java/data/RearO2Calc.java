/*
 * Turns the RawRrO2Volts byte into volts by dividing by 51, so 255 reads 5.0. A missing column
 * falls back to slot 0.
 */
package data;

public class RearO2Calc extends CalcRoutine {
	static final String[] reqLocs = {"RawRrO2Volts"};
	int ind;
	public void setInfo(TOC toc, DisplayDesc desc) {
		ind = toc.indexOf("RawRrO2Volts");
		if (ind == -1)
		{
			System.err.println("RawRrO2Volts not present!");
			ind = 0;
		}
	}
	
	protected void _reset() { }
	
	public float next(float[] vals) {
		return vals[ind] / 51f;
	}
	
	public String[] getReqLocs() {
		return reqLocs;
	}
}
