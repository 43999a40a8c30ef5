package data;

/**
 * A calculation routine implementation for the timing advance value.
 * 
 */
public class TimingAdvCalc extends CalcRoutine {
	
	/* The ignition delay location */
    static final String [] reqLocs = { "AdjToolIgnDelay" };
    
    /* The index for the location */
    int ind;
    
    /**
     * Calc constructor method. Cache the index for the ignition delay location.
     */
    public void setInfo(TOC locations, DisplayDesc disp) {
        // A missing location falls back to column 0, so next() reads that column rather than
        // throwing.
        ind = locations.indexOf("AdjToolIgnDelay");
        if (ind == -1) {
            System.err.println("AdjToolIgnDelay not present!");
            ind = 0;
        }
    }
    
    protected void _reset() { }
    
    /**
     * Calulates and returns the timing advance, estimated from the
     * ignition delay value.
     */
    public float next(float[] line) {
        // More delay means less advance. Raw 0 gives 61.5, raw 102 gives 61.5 - 36 = 25.5, and raw
        // 255 gives -28.5.
        return 61.5f - ((line[ind] / 255.0f) * 90f);
    }
    
    public String [] getReqLocs() { return reqLocs; }
}
