package data;

/**
 * A calculation routine implementation for the S/D frequency.
 * 
 */
public class SDHzCalc extends CalcRoutine {
	
	/* The AFC and MPR locations */
    static final String [] reqLocs = { "AvgAirVolPerRevZ", "RawMPR" };
    
    /* An index cache for both the AFC and MPR location */
    int airInd;
    int mprInd;
    
    /**
     * Calc constructor method. Cache the indices for both the AFC and MPR
     * locations.
     */
    public void setInfo(TOC locations, DisplayDesc disp) {
        // indexOf returns a one-based column, and a missing location falls back to column 0, so
        // next() still runs but reads that column instead.
        airInd = locations.indexOf("AvgAirVolPerRevZ");
        mprInd = locations.indexOf("RawMPR");
        if (airInd == -1) {
            System.err.println("AvgAirVolPerRevZ not present!");
            airInd = 0;
        }
        if (mprInd == -1) {
            System.err.println("AirFlowCalc: RawMPR not present!");
            mprInd = 0;
        }
    }
    
    protected void _reset() { }
    
    protected void _reset(float[][] allVals) {
        reset(allVals);
    }
    
    /**
     * Calculates and returns the digitized S/D frequency.
     */
    public float next(float[] line) {
        // A zero MPR would divide to Infinity or NaN, so 0 is returned for that line instead.
        if (line[mprInd] == 0)
            return 0;
        // Example: air 10 and MPR 100 give 10 * 804.4 / 100 = 80.44.
        return ((line[airInd] * 804.4f) / line[mprInd]);
    }
    
    public String [] getReqLocs() { return reqLocs; }
}
