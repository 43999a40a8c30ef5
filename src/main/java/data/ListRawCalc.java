/*
 * Passes through the column named by the descriptor's address name.
 */
package data;

public class ListRawCalc extends CalcRoutine {
	int myIndx, width;
	public void setInfo(TOC toc, DisplayDesc desc) {
		myIndx = toc.indexOf(desc.getAddrName());
		if (myIndx == -1) {
			System.err.println(desc.getAddrName() + " not present!");
			myIndx = 0;
		}
	}
	
	protected void _reset() { }
	
	public float next(float[] vals) {
		// At width 2 this slot and the next are joined high byte first, so 0x12 and 0x34 give
		// 4660.
		if (width == 2)
		{
			return vals[myIndx] * 256.0f + vals[myIndx + 1];
		}
		return vals[myIndx];
	}
	
	/**
	 * There are no fixed required locations, so this returns null.
	 */
	public String[] getReqLocs() {
		return null;
	}

}
