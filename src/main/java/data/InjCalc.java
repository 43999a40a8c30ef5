/*
 * Scales InjOnTime down by 1000, so 2500 reads 2.5. A missing column falls back to slot 0.
 */
package data;

public class InjCalc extends CalcRoutine {
	static final String[] reqLocs = {"InjOnTime"};
	int InjOnTimeind;
	public void setInfo(TOC toc, DisplayDesc desc) {
		InjOnTimeind = toc.indexOf("InjOnTime");
		if (InjOnTimeind == -1)
		{
			System.err.println("InjOnTime not present!");
			InjOnTimeind = 0;
		}
	}
	
	protected void _reset() { }

	public float next(float[] vals) {
		return vals[InjOnTimeind]/1000f;
	}

	public String[] getReqLocs() {
		return reqLocs;
	}
}
