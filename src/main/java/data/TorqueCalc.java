package data;

/**
 * A calculation routine implementation for the engine torque.
 * 
 */
public class TorqueCalc extends CalcRoutine {
	
	/* Instances of the revCalc class and mphCalc classes */
    RPMCalc revCalc = new RPMCalc();
    /**
     * Both sub-calcs are owned here. setInfo and _reset pass on to them so that their indices and
     * averages follow this routine.
     */
    VehicleSpeedCalc mphCalc = new VehicleSpeedCalc();
    
    /* Running average for the torque value */
    RunningAverage runAvg = new RunningAverage(6);
    
    /* Initialization values for the routine */
    float vehicleMass		= 1550;      // vehicle mass in kg
    float tireCirc			= 2.0f;      // tire circumf in meters
    float drivetrainLoss	= .2f;       // wheel power/engine power
    float airDensity		= 1.24f;     // kg / m^3
    float finalDrive		= 4.929f;    // for calculating wheel rpm
    float rollingResistance	= .015f;	 // rolling resistance factor. typical = .01 - .02
    float frontalArea		= 1.48f;	 // in square meters
    float dragCoefficient	= .29f;		 // typical = .3 - .35
    float gravity			= 9.81f;		// gravity in m/(s^2)
    
    /**
     * These values carry from one call to the next, so lines must be fed in time order.
     */
    float prevTime			= 0f;			// seconds
    float prevVelocity		= 0f;
    float prevTorque		= 0f;
    float decay				= .8333333f;
    /**
     * The torque limits are read once at construction, and _reset does not refresh them.
     */
    float minTorque			= Environment.getMinTorque();	
    float maxTorque			= Environment.getMaxTorque();
    
    float firstRatio		= 3.083f;
    float secondRatio		= 1.684f;		// This gear changes
    float thirdRatio		= 1.115f;
    float fourthRatio		= .833f;
    float fifthRatio		= .666f;
    
    /**
     * Cutoffs are RPM-per-mph thresholds used to guess the gear. These defaults match the non-FWD
     * branch of _reset.
     */
    float firstMphCutoff	= 170f;
    float thirdMphCutoff	= 90f;
    float fourthMphCutoff   = 65f;
    
    
    float fifthMphCutoff	= 51f; // RPM / mph
    
    // working variable for return, possibly subject to skew if not careful
    float torque;
    
    /**
     * Calc constructor method. Pass the locations on to the rpm and mph
     * routines.
     */
    public void setInfo(TOC locations, DisplayDesc disp) {

        revCalc.setInfo(locations, disp);
        mphCalc.setInfo(locations, disp);
    }

    protected void _reset() {
        revCalc.reset();
        mphCalc.reset();
        runAvg.reset();
        prevTime = prevVelocity = prevTorque = 0f;
        
        // _reset reloads mass, tire size, loss and the gear set. Air density, drag, frontal area
        // and rolling resistance stay fixed.
        vehicleMass= Environment.getVehicleMassFloat();
        tireCirc= Environment.getTireCircFloat();
        drivetrainLoss= Environment.getDrivetrainLossFloat();
        
        if (Environment.getFwdCar()) {
	        firstRatio		= 3.090f;
	        secondRatio		= 1.883f;		// This gear changes
	        thirdRatio		= 1.217f;
	        fourthRatio		= .888f;
	        fifthRatio		= .741f;
	        
	        finalDrive		= 4.153f;
	        
	        firstMphCutoff  = 150f;		// RPM / mph
	        thirdMphCutoff	= 74f;
	        fourthMphCutoff	= 63f;
	        fifthMphCutoff	= 49f;		// RPM / mph
        }
        else {
	        firstRatio		= 3.083f;
	        secondRatio		= 1.684f;		// This gear changes
	        thirdRatio		= 1.115f;
	        fourthRatio		= .833f;
	        fifthRatio		= .666f;
	        
	        finalDrive		= 4.929f;
	        
	        firstMphCutoff  = 170f;		// RPM / mph
	        thirdMphCutoff	= 90f;
	        fourthMphCutoff	= 65f;
	        fifthMphCutoff	= 51f;		// RPM / mph
        }
        
        
    }
    
    /**
     * Given the mph, rpm, and the time perform the calculations necessary to
     * compute the engine torque in ftlbs.
     */
    private float calculateTorque(float mph, float rpm, float time) {
        
        float rearWheelVel, timeDelta;
        float rearWheelAccel, aeroResistForce, rollingResistForce, totalForce;
	    float gearRatio = secondRatio;
	    // The fifth cutoff is tested before fourth and third so the narrowest band wins, and
	    // anything between the third and first cutoffs counts as second. With mph 0 and rpm > 0
	    // the ratio is Infinity, which picks first. With both at 0 it is NaN, every test fails,
	    // and second is used.
	    if(rpm / mph > firstMphCutoff)
	        gearRatio = firstRatio;
	    else if (rpm / mph < fifthMphCutoff)
	        gearRatio = fifthRatio;
	    else if(rpm / mph < fourthMphCutoff)
	        gearRatio = fourthRatio;
	    else if(rpm / mph < thirdMphCutoff)
	        gearRatio = thirdRatio;
        
        float totalRatio = finalDrive * gearRatio;
        
        // Example: 3000 rpm, 2.0 m tire and 4.929 * 1.684 = 8.30 give 3000 * 2 / 8.30 / 60 ≈ 12.05
        // m/s.
        rearWheelVel = rpm * tireCirc / totalRatio  //m/ min
                     / 60.0f; 	// m / sec
        
        timeDelta =time - prevTime;
        // Two lines with the same timestamp would divide by zero, so 0.1 s is assumed.
        if (timeDelta == 0)
            timeDelta = .1f;
            
        rearWheelAccel = (rearWheelVel - prevVelocity) / timeDelta;  // m / s^2
        
        //F = .5 * density * Cd * A * v^2				// Newtons
        aeroResistForce = .5f * dragCoefficient * frontalArea 
                * rearWheelVel * rearWheelVel * airDensity;
           
        // F = mg * Crr												// Newtons
        rollingResistForce = gravity * rollingResistance * vehicleMass;              
        
        totalForce = vehicleMass * rearWheelAccel + aeroResistForce + rollingResistForce;   // Newtons
        
        // 0.73756 converts N·m to ft·lb, tireCirc / 6.28 is the wheel radius, and dividing by
        // totalRatio moves the torque to the engine side. Example: 3000 N gives 955 N·m, which is
        // 705 ft·lb, then 84.9 after the ratio and 101.9 after * 1.2.
        torque = (1f + drivetrainLoss) * (.737560f * totalForce * tireCirc / 6.28f)
                / totalRatio;
        // set minimums and maximums for torque
        if (torque < minTorque)
        	torque = minTorque;
        // The clamp is applied before smoothing, so one wild line moves the output by at most a
        // sixth of the range.
        if (torque > maxTorque)
        	torque = maxTorque;        

        // Exponential smoothing with weight 5/6 on the previous value, followed by a 6-sample
        // running average. prevTorque starts at 0, so the first outputs ramp up from 0.
        torque = prevTorque * decay + (1 - decay)* torque;
        prevTorque = torque;
        // The raw wheel velocity is stored, not a smoothed one, so the next acceleration uses it.
        prevVelocity = rearWheelVel;
        prevTime = time;
	    
        return runAvg.next(torque);

    }
    
    /**
     * Given the line of data, the first step is to calculate the appropriate
     * mph and rpm values and then pass it back to a common method calulateTorque(...)
     * which performs all of the relevant operations.
     */
    public float next(float[] line) {
	    float mph = mphCalc.next(line);
	    float rpm = revCalc.next(line);
	    // line[0] is the timestamp in microseconds.
	    float time = line[0] / 1000000f;
	    return calculateTorque(mph, rpm, time);
    }
    
    public float next(int tick) {
	    float mph, rpm, time;
        // This reads six lines ahead. Near the end the last line repeats, its time delta is 0, and
        // the 0.1 s fallback applies.
        if (tick + 6 >= allVals.length) { // near the end, use the last line
            mph = mphCalc.next(allVals[allVals.length - 1]);
            rpm = revCalc.next(allVals[allVals.length - 1]);
            time = allVals[allVals.length - 1][0] / 1000000f;
        }
        else {
            mph = mphCalc.next(allVals[tick + 6]);
            rpm = revCalc.next(allVals[tick + 6]);
            time = allVals[tick + 6][0] / 1000000f;
        }
	  
	    return calculateTorque(mph, rpm, time);
    }

    
    public String [] getReqLocs() { 
        // Only the RPM locations are reported here. The speed location used by mphCalc is not
        // listed.
        return RPMCalc.reqLocs; // return the rpm required locations
    }
}
