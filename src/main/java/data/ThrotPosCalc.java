package data;

/**
 * A calculation routine implementation for converting the throttle position
 * from digitized position into percentage.
 * 
 */
public class ThrotPosCalc extends CalcRoutine {
	
	/* The throttle position location */
    static final String [] reqLocs = { "RawThrotPos" };
    
    /* The index for the location */
    int ind;
    
    /**
     * Calc constructor method. Cache the index for the RawThrotPos location.
     */
    public void setInfo(TOC locations, DisplayDesc disp) {
        // A missing location falls back to column 0, so next() reads that column rather than
        // throwing.
        ind = locations.indexOf("RawThrotPos");
        if (ind == -1) {
            System.err.println("ThrotPosCalc: RawThrotPos not present!");
            ind = 0;
        }
    }
    
    protected void _reset() { }
    
    /**
     * Calculates and returns the throttle position percentage. First to circumvent
     * the idle extension the digitized TPS signal is reduced as follows:
     *      (digitized value - 32 units) * 100(%)/223(units).
     * If the digitized value still indicates a negative number the number is changed
     * to zero (0%) and returned. If the number is greater than 100 the number is
     * changed to 100 (100%) and returned.
     */
    public float next(float[] line) {
        // Raw 32 maps to 0% and raw 255 to 100%. Example: raw 143.5 gives 111.5 * 100 / 223 = 50%.
        float val = (line[ind] - 32f) * 100.0f / 223.0f;
        // Raw values below 32 would go negative and values above 255 would pass 100, so the result
        // is clamped to 0..100.
        if (val < 0) 
            val = 0;
        if (val > 100)
            val = 100;
        return val;
    }
    
    public String [] getReqLocs() { return reqLocs; }
}
