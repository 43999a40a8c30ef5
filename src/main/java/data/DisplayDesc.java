package data;

/**
 * Class describing a value in a data block -- the name of the field and its
 * acceptable range.
 * <p>
 * Contains the name of the value and its units. Also contains the acceptable
 * range, plus bar graph levels for display by a meter (such as red-green-red
 * segments for oil pressure and coolant temp). Also contains the precision
 * to display the value to.
 */
public class DisplayDesc 
{
  /**
   * Name of this field
   */
  private String name;


  /**
   * Address name of this field -- generally the same as its name
   */
  private String addrName;

  
  /**
   * Units of measure for the value
   */
  private String units;


  /**
   * Minimum value of this value
   */
  private float min;
  

  /**
   * Maximum value of this value
   */
  private float max;


  /**
   * Major bar graph level for this value
   */
  private float major;


  /**
   * Precision to which to display this value
   */
  private int prec;


  /**
   * The calculation routine used to get this information
   */
  private CalcRoutine calcRoutine;


  /**
   * List of required locations for getting this display's data
   */
  String[] reqLocs;


  /**
   * true if enabled, based on current TOC
   */
  private boolean enabled = true;


  /*
   * The CalcRoutine's class, for duplication
   */
  private Class calcClass;



  /**
   * Compare this DisplayDesc with another one by name.
   */
  public int compareTo(Object o) {
    // Orders by name, consistent with equals.
    return name.compareTo( ((DisplayDesc)o).getName() );
  }

  
  /**
   * Check if one display description is equal to another. Check the name
   * string of the two, and consider them equal if they both have the same
   * name.
   * @param o The object to test for equality
   * @return true if this display description's name and the other one's name
   * are the same.
   */
  public boolean equals(Object o) {
    // o must be a DisplayDesc. Equality depends only on the name, so entries with different units
    // or calc routines compare equal.
    return (o == this
	    || ((DisplayDesc)o).getName().equals(name) );
  }


  /**
   * Get a string suitable for display representing the given value
   * for display
   * @param v The raw value
   * @return A string suitable for display based on the DisplayDesc's settings
   */
  public String getDisplayString(float v) {
    // Clamps before formatting. For example, with min 0 and max 100, 120 is shown as 100.
    if (v < min) {
      v = min;
    } else if (v > max) {
      v = max;
    }
    return Formatter.format(v, prec);
  }

  /**
   * Get the name of this field
   * @return The name of the field
   */
  public String getName() {
    return this.name;
  }

  
  /**
   * Get the address name of this field
   * @return The address name of the field
   */
  public String getAddrName() {
    return addrName;
  }


  /**
   * Get the units of measure for this value
   * @return The measure for this value
   */
  public String getUnits() {
    return this.units;
  }


  /**
   * Get the minimum value acceptable for this value
   * @return The low end for this value
   */
  public float getMin() {
    return this.min;
  }


  /**
   * Get the maximum value acceptable for this value
   * @return The max for this value
   */
  public float getMax() {
    return this.max;
  }


  /**
   * Get the major bar grpah value acceptable for this value
   * @return The major grpah level for this value
   */
  public float getMajor() {
    return this.major;
  }


  /**
   * Get the precision to display for this value
   * @return The number of digits right of the decimal point to show
   */
  public int getPrec() {
    return this.prec;
  }


  /**
   * Get the calculation routine for obtaining this value
   * @return The calculation routine for this value
   */
  public CalcRoutine getCalcRoutine() {
    return this.calcRoutine;
  }
  

  /**
   * Called internally to get a list of String objects that are required
   * locations to define this location
   * @return List of locations that are required for this display desc
   */
  public String[] getReqLocs() {
    return reqLocs;
  }


  /*
   * Return the enabled state of this DisplayDesc
   */
  public boolean isEnabled() {
    return enabled;
  }


  /*
   * Set the enabled state of this DisplayDesc
   */
  public void setEnabled(boolean pEnabled) {
    enabled = pEnabled;
  }


  /*
   * Let the display description compare itself to a TOC from a data stream
   */
  public final boolean canCalculate(TOC dstoc) {
    // Every required location must appear in the TOC. An empty list, as DummyCalc gives, always
    // passes.
    for (int i = 0; i<reqLocs.length; i++) {
      int x = dstoc.indexOf(reqLocs[i]);
      if (x == -1) {
	return false;
      }
    }
    return true;
  }


  /**
   * Construct a new DisplayDesc instance
   * @param itmname Name of the data field
   * @param itmunits Units of measure corresponding to the data field
   * @param itmmin Minimum value for this data field
   * @param itmmax Maximum value for this data field
   * @param itmmajor Major bar graph value for this data field
   * @param itmprec Precision to which converted values will be displayed
   * @param itmcalc Calculation routine to convert data to displayable values
   */
  public DisplayDesc(String itmname,
		     String itmunits,
		     float itmmin,
		     float itmmax,
		     float itmmajor,
		     int itmprec,
		     CalcRoutine itmcalc)
    throws Exception {
      
    this.name = itmname;
    this.addrName = itmname;
    this.units = itmunits;
    this.min = itmmin;
    this.max = itmmax;
    this.major = itmmajor;
    this.prec = itmprec;
    this.calcClass = itmcalc.getClass();
    this.calcRoutine = itmcalc;

    // set the width
    if (calcRoutine instanceof RawCalc) {
      // Looked up by name, which equals addrName at this point. The name must be a known location,
      // since the result is used without a check.
      ECULocation ecuLoc = ECULocationMap.getLocByName(this.name);
      ((RawCalc)this.calcRoutine).width = ecuLoc.getWidth();
    }


    reqLocs = calcRoutine.getReqLocs();
    // A routine that returns null requires only the field itself.
    if (reqLocs == null) {
      // fall back to requiring the field itself
      reqLocs = new String[1];
      reqLocs[0] = this.name;
    }
  }



  /**
   * Construct a new DisplayDesc instance
   * @param itmname Name of the data field
   * @param itmaddrname Address name of the data field
   * @param itmunits Units of measure corresponding to the data field
   * @param itmmin Minimum value for this data field
   * @param itmmax Maximum value for this data field
   * @param itmmajor Major bar graph value for this data field
   * @param itmprec Precision to which converted values will be displayed
   * @param itmcalc Calculation routine to convert data to displayable values
   */
  public DisplayDesc(String itmname,
		     String itmaddrname,
		     String itmunits,
		     float itmmin,
		     float itmmax,
		     float itmmajor,
		     int itmprec,
		     CalcRoutine itmcalc)
    throws Exception {

    this(itmname,
	 itmunits,
	 itmmin,
	 itmmax,
	 itmmajor,
	 itmprec,
	 itmcalc);
    // Set after the delegating constructor has used the name. The required locations are then
    // replaced by the address name, whatever the routine reported.
    this.addrName = itmaddrname;

    // set required locations
    reqLocs = new String[1];
    reqLocs[0] = addrName;
  }




  /**
   * Construct a new DisplayDesc instance, a new duplicate of
   * another one.
   * @param dd The DisplayDesc to duplicate
   */
  public DisplayDesc(DisplayDesc dd) {
    this.name = dd.name;
    this.addrName = dd.addrName;
    this.units = dd.units;
    this.min = dd.min;
    this.max = dd.max;
    this.major = dd.major;
    this.prec = dd.prec;
    this.calcClass = dd.calcClass;
    // The required-locations array is shared with the source, not copied. enabled is not copied,
    // so a copy starts enabled.
    this.reqLocs = dd.reqLocs;

    // always make a new instance here
    try {
      // A new routine of the same class from its no-arg constructor, so copies keep separate
      // state. On failure calcRoutine stays null and only a message is printed.
      this.calcRoutine = (CalcRoutine)dd.calcClass.newInstance();
    } catch (Throwable e) {
      System.err.println("Internal Error: Secondary calcRoutine instantiation failed: "+e);
    }
  }
}
