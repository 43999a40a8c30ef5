/*
 * Passes through the column named by the descriptor's name, not its address name.
 */
package data;

public class RawCalc extends CalcRoutine {
	int myIndx, width;
	public void setInfo(TOC toc, DisplayDesc desc) {
		myIndx = toc.indexOf(desc.getName());
		if (myIndx == -1) {
			System.err.println(desc.getName() + " not present!");
			myIndx = 0;
		}
	}
	
	protected void _reset() { }
	
	public float next(float[] vals) {
		// At width 2 this slot and the next are joined high byte first, so 1 and 2 give 258.
		if (width == 2)
		{
			return vals[myIndx] * 256.0f + vals[myIndx + 1];
		}
		return vals[myIndx];
	}
	
	public String[] getReqLocs() {
		return null;
	}

}
