/*
 * Maps the RawIntakeTemp byte to Fahrenheit by linear interpolation in a table with one entry per
 * 16 counts.
 */
package data;

public class IntakeTempCalc extends CalcRoutine {
	/**
	 * The repeated last entry lets index 15 read a neighbor. Raw input must stay from 0 to 255.
	 */
	static final int[] interp = {244, 176, 145, 128, 116, 106, 98, 90, 83, 76, 69, 62, 53, 43, 29, 1, 1};
	static final String[] reqLocs = {"RawIntakeTemp"};
	int ind;
	public void setInfo(TOC toc, DisplayDesc desc) {
		ind = toc.indexOf("RawIntakeTemp");
		if (ind == -1)
		{
			System.err.println("RawIntakeTemp not present!");
			ind = 0;
		}
	}
	
	protected void _reset() { }

	public float next(float[] vals) {
		int tableIndex = (int)vals[ind]/16;
		// Raw 40 gives index 2 and 145 − 8 × (145 − 128)/16 = 136.5. Taking off 60 gives 76.5 °C,
		// which is returned as 169.7 °F.
		float returnTemp = interp[tableIndex] - vals[ind]%16 * (interp[tableIndex]
			- interp[tableIndex+1])/16.0f - 60.0f;
		float celToFar = (returnTemp*1.8f) + 32.0f;
		return celToFar;
	}

	public String[] getReqLocs() {
		return reqLocs;
	}
}
