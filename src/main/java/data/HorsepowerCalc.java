/*
 * Combines the RPMCalc and TorqueCalc outputs as torque × rpm / 5252, so torque 300 at 5252 rpm
 * gives 300.
 */
package data;

public class HorsepowerCalc extends CalcRoutine {
	TorqueCalc TQCalc = new TorqueCalc();
	RPMCalc revCalc = new RPMCalc();
	
	public void setInfo(TOC toc, DisplayDesc desc) {
		revCalc.setInfo(toc, desc);
		TQCalc.setInfo(toc, desc);
	}
		
	/**
	 * Hands the inherited allVals to both parts, so their indexed next(int) calls read the same
	 * data.
	 */
	protected void _reset() { 
		revCalc.reset(allVals);
		TQCalc.reset(allVals);
	}

	public float next(float[] vals) {
		float revs = revCalc.next(vals);
		float torque = TQCalc.next(vals);
		return torque * revs / 5252f;
	}

	public float next(int index) {
		float revs = revCalc.next(index);
		float torque = TQCalc.next(index);
		return torque * revs / 5252f;
	}

	/**
	 * Reports RPMCalc's required locations as its own.
	 */
	public String[] getReqLocs() {
		return RPMCalc.reqLocs;
	}
}
