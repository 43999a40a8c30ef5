package data;

/**
 * A calculation routine implementation for open loop fuel trim.
 * 
 */
public class StockOLFTCalc extends CalcRoutine {
	
	/* The open loop fuel trim location */
    static final String [] reqLocs = { "OpenLoopEnrichment" };
    
    /* The index for the location */
    int OLFTind;
    
    /**
     * Calc constructor method. Cache the index for the OLFT location.
     */
    public void setInfo(TOC locations, DisplayDesc disp) {
        // A missing location falls back to column 0, so next() reads that column rather than
        // throwing.
        OLFTind = locations.indexOf("OpenLoopEnrichment");
        if (OLFTind == -1) {
            System.err.println("OpenLoopEnrichment not present!");
            OLFTind = 0;
        }
    }
    
    protected void _reset() { }
    
    /**
     * Calculates and returns the OLFT value from this line of data. The
     * conversion involves dropping 128 from the value and multiplying it by
     * .78125.
     */
    public float next(float[] line) {
        // Raw 128 is zero enrichment. Example: raw 160 gives 32 * 0.78125 = 25, and raw 96 gives
        // -25.
        return ((line[OLFTind] - 128f) * .78125f );
    }
    
    public String [] getReqLocs() { return reqLocs; }
}
