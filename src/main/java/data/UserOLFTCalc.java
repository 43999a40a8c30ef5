package data;

/**
 * A calculation routine implementation for manual open loop fuel trim values.
 * 
 */
public class UserOLFTCalc extends CalcRoutine {
	
	/* The manual open loop fuel trim location */
    static final String [] reqLocs = { "ManualOLFT" };
    
    /* The index for the location */
    int OLFTind;
    
    /**
     * Calc constructor method. Cache the index for the ManualOLFT location.
     */
    public void setInfo(TOC locations, DisplayDesc disp) {
        // A missing location falls back to column 0, so next() reads that column rather than
        // throwing.
        OLFTind = locations.indexOf("ManualOLFT");
        if (OLFTind == -1) {
            System.err.println("ManualOLFT not present!");
            OLFTind = 0;
        }
    }
    
    protected void _reset() { }
    
    /**
     * Calculates and returns the manual OLFT value from this line of data. The
     * conversion involves dropping 128 from the value and multiplying it by
     * .390625.
     */
    public float next(float[] line) {
        // Raw 128 is zero trim. Example: raw 160 gives 32 * 0.390625 = 12.5, and raw 96 gives
        // -12.5.
        return ((line[OLFTind] - 128f) * .390625f );
    }
    
    public String [] getReqLocs() { return reqLocs; }
}
