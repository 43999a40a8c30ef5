package data;

/**
 * A calculation routine implementation for closed loop fuel trim values.
 * 
 */
public class STFTCalc extends CalcRoutine {
    
	/* The short term fuel trim location */
    static final String [] reqLocs = { "STFuelTrim" };
    
    /* The index for the location */
    int STFTind;
    
    /**
     * Calc constructor method. Cache the index for the STFT location.
     */
    public void setInfo(TOC locations, DisplayDesc disp) {
        // A missing location falls back to column 0, so next() reads that column rather than
        // throwing.
        STFTind = locations.indexOf("STFuelTrim");
        if (STFTind == -1) {
            System.err.println("STFTind not present!");
            STFTind = 0;
        }
    }
    
    protected void _reset() { }
    
    /**
     * Calculates and returns the STFT value from this line of data. The
     * conversion involves dropping 128 from the value and multiplying it by
     * .1953125.
     */
    public float next(float[] line) {
        // Raw 128 is zero trim. Example: raw 138 gives 10 * 0.1953125 = 1.953125 and raw 118 gives
        // -1.953125.
        return ((line[STFTind] - 128f) * .1953125f);
    }
    
    public String [] getReqLocs() { return reqLocs; }
}
