package data;

/**
 * A calculation routine implementation for vehicle speed calculation.
 * 
 */
public class VehicleSpeedCalc extends CalcRoutine {

    /* The latest speed pulse location */
    static final String [] reqLocs = { "LatestSpeed" };
    
    /* A running average for the speed pulse */
    RunningAverage avg = new RunningAverage(3);
    
    /* The index for the location */
    int ind;
    
    /**
     * Calc constructor method. Cache the index for the LatestSpeed location.
     */
    public void setInfo(TOC locations, DisplayDesc disp) {
        // A missing location falls back to column 0, so next() reads that column rather than
        // throwing.
        ind = locations.indexOf("LatestSpeed");
        if (ind == -1) {
            System.err.println("LatestSpeed not present!");
            ind = 0;
        }
    }
    
    /**
     * Clearing the average keeps speeds from one log from bleeding into the next.
     */
    protected void _reset() { avg.reset(); }
    
    /**
     * Calculate and return the vehicle speed. The speed pulse value is
     * multiplied by 2 and by 0.62125 to give mph.
     */
    public float next(float[] line) {
        // Example: raw 50 gives 50 * 2 * 0.62125 = 62.125 before averaging. Output is the mean of
        // the last 3 calls, so it lags.
        return avg.next((line[ind] * 2 * .62125f));
    }
    
    public float next(int tick) {
        // This reads two lines ahead, and near the end it repeats the last line. Both next methods
        // feed the same average.
        if (tick + 2 >= allVals.length) // near the end, use the last line
            return avg.next(allVals[allVals.length - 1][ind] * 2 * .62125f);
        else
            return avg.next(allVals[tick + 2][ind] * 2 * .62125f);
    }

    
    public String [] getReqLocs() { return reqLocs; }
}
