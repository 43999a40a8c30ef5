/*
 * Yields 1 when bit 0x10 of the value named by the descriptor's address is clear, and 0 when it is
 * set. So 0x30 gives 0 and 0x20 gives 1; any fraction is dropped first.
 */
package data;

public class NotBit0x10Calc extends CalcRoutine {
	int valInd;
	public void setInfo(TOC toc, DisplayDesc desc) {
		valInd = toc.indexOf(desc.getAddrName());
		if (valInd == -1) {
			System.err.println(desc.getAddrName() + " not present!");
			valInd = 0;
		}
	}
	
	protected void _reset() { }
	
	public float next(float[] vals) {
		int val = (int)vals[valInd];

		if ((val & 0x10) == 0x10) return 0f;
		return 1f;
	}
	
	public String[] getReqLocs() {
		return null;
	}
}
