package data;

/**
 * A calculation routine implementation for converting the throttle position
 * from digitized position into voltage.
 * 
 */
public class TPSVoltsCalc extends CalcRoutine {
	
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
            System.err.println("TPSVoltsCalc: RawThrotPos not present!");
            ind = 0;
        }
    }
    
    protected void _reset() { }
    
    /**
     * Calculates and returns the throttle position voltage by multipling the digitized
     * value by 5 (reference voltage) and then dividing by 255 (digitized units).
     */
    public float next(float[] line) {
        // Example: raw 255 gives 5 V and raw 128 gives about 2.51 V. The output is not clamped.
        return (line[ind] * 5 /255.0f);
    }
    
    public String [] getReqLocs() { return reqLocs; }
}
