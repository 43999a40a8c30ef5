/*
 * Estimates fuel mileage from speed, injector on-time and RawMPR. Injector size and dead time are
 * read from Environment on each reset.
 */
package data;

public class GasMileageCalc extends CalcRoutine {
	static final float DEFAULT_INJECTOR_FLOWRATE = 450.0f;
	static final float DEFAULT_DEAD_TIME = 200.0f;
	static final String[] reqLocs = {"RawMPR", "LatestSpeed", "InjOnTime"};
	/**
	 * injFlowRateAdj stays 0 until _reset runs, so next returns 100 before the first reset.
	 */
	float injFlowRate = DEFAULT_INJECTOR_FLOWRATE, injDeadTime = DEFAULT_DEAD_TIME, injFlowRateAdj = 0f;
	int mprInd, injInd, speedInd;
	public void setInfo(TOC toc, DisplayDesc desc) {
		mprInd = toc.indexOf("RawMPR");
		speedInd = toc.indexOf("LatestSpeed");
		injInd = toc.indexOf("InjOnTime");
		if (mprInd == -1)
		{
			System.err.println("GasMileageCalc: RawMPR not present!");
			mprInd = 0;
		}
		if (speedInd == -1)
		{
			System.err.println("GasMileageCalc: LatestSpeed not present!");
			speedInd = 0;
		}
		if (injInd == -1)
		{
			System.err.println("GasMileageCalc: InjOnTime not present!");
			injInd = 0;
		}
	}

	protected void _reset()
	{
		injFlowRate = Environment.getInjectorSizeFloat();
		injDeadTime = Environment.getDeadTimeFloat();
		injFlowRateAdj = injFlowRate / 60f;
	}
	
	protected void _reset(float[][] allVals)
	{
		reset(allVals);
	}
	
	public float next(float[] vals) {
		float milesPerSec = vals[speedInd] * 2.0f * 0.62125f;
		float MPRadj = 0.03125f;
		float screwedConversion = (vals[injInd] - 700.0f - injDeadTime) * MPRadj;
		// Take speed 30, on-time 3000, dead time 200, flow 450 and MPR 5000. That gives 37.275,
		// then 2100 × 0.03125 = 65.625, then 7.5 × 65.625 / 5000 = 0.0984, and 378.7 / 6.309 ≈
		// 60.0.
		float gallonsUsedPerSec = injFlowRateAdj * (screwedConversion / vals[mprInd]);
		// Zero or negative fuel use, as when on-time is no more than 700 plus dead time, returns
		// the fixed 100.
		if (gallonsUsedPerSec <= 0f)
			return 100f;
		else
			return milesPerSec / gallonsUsedPerSec / 6.309f;
  }

	public String[] getReqLocs() {
		return reqLocs;
	}
}
