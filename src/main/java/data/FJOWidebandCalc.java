package data;

/**

   Translate voltage value returned by FJO wideband sensor
   into a standard mixture ratio value.

 */

public class FJOWidebandCalc extends CalcRoutine {
    /**
     * Must match the alias name registered in ECULocationMap.
     */
    static final String[] reqLocs = {"FJOWidebandO2Sensor"};

    //We assume 0-5 volts when the amplifier is unhooked from the car
    //and the viewed voltage is on the scale 0-255

    static final float[] volt_table = {0.78f, 0.94f, 1.09f, 1.25f, 1.40f, 1.56f, 1.72f, 1.87f, 2.03f, 2.18f, 2.34f, 2.50f, 2.65f, 2.81f, 2.96f, 3.12f};
    //mixture ratio table
    static final float[] ratio = {10.0f, 10.3f, 10.7f, 11.1f, 11.4f, 11.8f, 12.2f, 12.6f, 13.1f, 13.5f, 14.1f, 14.7f, 15.7f, 17.0f, 18.6f, 20.0f};

    int ind; //index

    public void setInfo(TOC toc, DisplayDesc disp) {
	ind = toc.indexOf("FJOWidebandO2Sensor");
	// Falls back to column 0 so next() still runs, on the wrong data.
	if(ind == -1){ System.err.println("FJOWidebandO2Sensor not present!"); ind = 0;}
    }
	
    protected void _reset(){  }

    protected void _reset(float[][] vals){ reset(vals); }

    public float next(float[] vals) {
	float mixratio = 0f;
	// The raw byte 0–255 maps to 0–5 V, so 102 gives 2.0 V.
	float volts = vals[ind] / 51.0f; //table for 0-5v range, big table is impractical

	int max = volt_table.length;
	// This local shadows the field, which was already used above to pick the data column.
	int ind = max; //past the end unless a larger table point is found
	float slope; //linear interpolation between table points
	for(int i = 0; i<max; i++)  {
	    //if data point is matched, we're done, fetch the conversion from the table
	    if(volts == volt_table[i]) {
		return ratio[i];
	    }

	    //more advanced math required, saves us from turning this into one long if(){...}else{...}
	    else if(volts < volt_table[i]) {
		ind = i;
		// Stops at the first table point above volts.
		i = max;
	    }
	}

	// Below 0.78 V reads 10.0, and above 3.12 V reads 20.0.
	if(ind == 0) { mixratio = ratio[0]; } //bounds limit, ret min ratio
	else if(ind == max){ mixratio = ratio[max-1]; } //bounds limit, ret max ratio
	else { //interpolate between the points specified in the table	
	    slope = (ratio[ind]-ratio[ind-1]) / (volt_table[ind]-volt_table[ind-1]);
	    // 2.0 V lies between 1.87 and 2.03, so the slope is 0.5/0.16 = 3.125 and the result is
	    // 12.6 + 0.13·3.125 ≈ 13.01.
	    mixratio = ratio[ind-1] + (volts - volt_table[ind-1]) * slope; //pt slope form
	}
	    
	return mixratio;
    }

    public String[] getReqLocs() { return reqLocs; }
}
