package data;

/**
 * A calculation routine implementation for Wideband O2 sensors.
 * 
 */
public class WidebandCalc extends CalcRoutine {
	
	/* The wideband O2 location */
    static final String [] reqLocs = { "WidebandO2Sensor" };
    
    /* A/F ratio lookup table, one entry per 0.1 step of the sensor output. */
    static final float[] ratio = { 5.9f, 6.2f, 6.5f, 6.8f, 7.1f, 7.4f, 
                                   7.7f, 8.0f, 8.3f, 8.6f, 8.9f, 9.2f, 
                                   9.5f, 9.8f, 10.08f, 10.38f, 10.69f, 
                                   11.03f, 11.38f, 11.76f, 12.17f, 12.6f, 
                                   13.07f, 13.57f, 14.11f, 14.7f, 15.84f, 
                                   17.18f, 18.76f, 20.66f, 21.7f, 23.15f, 
                                   24.6f, 26.05f, 27.5f, 28.95f, 30.4f, 31.85f, 
                                   33.3f, 34.75f, 36.2f, 37.65f, 39.1f, 40.55f,
                                   42f, 43.45f, 44.9f, 46.35f, 47.8f, 49.25f, 
                                   50.7f, 52.15f };
    
    /* Index for the O2 location */
    int ind;
    
    /**
     * Calc constructor method. Cache the index for the WidebandO2Sensor location.
     */
    public void setInfo(TOC locations, DisplayDesc disp) {
        // A missing location falls back to column 0, so next() reads that column rather than
        // throwing.
        ind = locations.indexOf("WidebandO2Sensor");
        if (ind == -1) {
            System.err.println("WidebandO2Sensor not present!");
            ind = 0;
        }
    }
    
    protected void _reset() { }
    
    protected void _reset(float[][] allVals) {
        reset(allVals);
    }
    
    /**
     * Calculate and return the A/F ratio by interpolating in the lookup table.
     */
    public float next(float[] line) {
        // (raw + 0.5) / 51 maps raw 0..255 to about 0..5.01, and each table entry covers a 0.1
        // step. Example: raw 130 gives 2.5588, which is index 25, so the result is 14.7 + 1.14 *
        // 0.588 ≈ 15.37. Raw 255 gives index 50. index + 1 must stay at or below 51, so raw at or
        // above 259.6 throws.
        float percent = (line[ind] + .5f) / 51;
        int index = (int)(percent * 10f);
        return ratio[index] + 
               (ratio[index + 1] - ratio[index]) *
               (percent - index / 10f) / .1f;
    }
    
    public String [] getReqLocs() { return reqLocs; }
}
