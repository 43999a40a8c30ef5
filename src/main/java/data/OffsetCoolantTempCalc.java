/*
 * Maps OffsetCoolantTemp to Fahrenheit by interpolating in a table with one entry per 16 counts,
 * then taking off an offset of 80.
 */
package data;

public class OffsetCoolantTempCalc extends CalcRoutine {
	static final String[] reqLocs = {"OffsetCoolantTemp"};
	int ind;
	public void setInfo(TOC toc, DisplayDesc desc) {
		ind = toc.indexOf("OffsetCoolantTemp");
		if (ind == -1)
		{
			System.err.println("OffsetCoolantTemp not present!");
			ind = 0;
		}
	}
	
	protected void _reset() { }
	
	public float next(float[] vals) {
		// The table is rebuilt on every call. Its doubled last entry lets index 15 read a
		// neighbor, so raw input must stay from 0 to 255.
		int interp[] = new int[]{238, 190, 160, 144, 132, 123, 115, 108, 101, 95, 88, 81, 73, 64, 51, 21, 21};
		int tableIndex = (int)vals[ind]/16;
		// Raw 40 gives 160 − 8 × (160 − 144)/16 = 152. Taking off 80 gives 72 °C, which is
		// returned as 161.6 °F.
		float returnTemp = interp[tableIndex] - vals[ind]%16 * (interp[tableIndex]
			- interp[tableIndex+1])/16.0f - 80.0f;
		float celToFar = (returnTemp*1.8f) + 32.0f;
		return celToFar;
	}
	
	public String[] getReqLocs() {
		return reqLocs;
	}
}
