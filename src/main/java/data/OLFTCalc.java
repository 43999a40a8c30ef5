/*
 * Sums the stock open-loop enrichment and a manual offset, both centered at 128.
 */
package data;

public class OLFTCalc extends CalcRoutine {
	static final String[] reqLocs = {"OpenLoopEnrichment", "ManualOLFT"};
	int stockOLFTind;
	int manualOLFTind;
	public void setInfo(TOC toc, DisplayDesc desc) {
		stockOLFTind = toc.indexOf("OpenLoopEnrichment");
		manualOLFTind = toc.indexOf("ManualOLFT");
		// Either missing column is reported and then read from slot 0.
		if (stockOLFTind == -1)
		{
			System.err.println("Stock OLFT not present!");
			stockOLFTind = 0;
		}
		if (manualOLFTind == -1)
		{
			System.err.println("Manual OLFT not present!");
			manualOLFTind = 0;
		}
	}
	
	protected void _reset() { }
	
	public float next(float[] vals) {
		float stockOLFT = (vals[stockOLFTind] - 128) * 100.0f / 128.0f;
		// The manual term has half the stock scale: stock 160 gives 25 and manual 192 gives 25,
		// for a total of 50.
		float manualOLFT = (vals[manualOLFTind] - 128) * 100.0f / 256.0f;
		return stockOLFT + manualOLFT;
	}
	
	public String[] getReqLocs() {
		return reqLocs;
	}
	

}
