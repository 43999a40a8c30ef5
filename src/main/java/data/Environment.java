/*
 * Holds the application's preferences and a shared ECU instance in static state, so every method
 * here depends on loadProps having run first: until then appProps and ecu are null. Typed getters
 * read a string property, parse it and, in the clamped variants, limit it to a range, falling back
 * to a default when the key is absent or unparsable. Setters write strings back, so a value stored
 * by one setter is parsed again on every read. ECULocationMap reads the per-location alias choice
 * through getLastAliasName, and the comment methods share a once-per-run flag that clears stale
 * comments.
 */
package data;

import car.ECU;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;

/**
   For generic routines that appliy to all cars and running conditions.
   Also used as class for storing user-friendly 'preferences'.
 */

public class Environment {
    /**
     * Null until loadProps; every getter and setter dereferences it, so any call before loadProps
     * throws NullPointerException.
     */
    protected static AppProps appProps;
    /**
     * Set by whichever of getDefaultComment or setDefaultComment runs first, so the stale-date
     * check happens at most once per run.
     */
    private static boolean defaultCommentsVerified = false;
    private static ECU ecu;
 
    public static void loadProps() throws IOException {
	appProps = new AppProps("./dsmlink.prefs");
	// A fresh ECU is created on every call, replacing the one getECU returned before.
	ecu = new ECU();
    }
    
    public static AppProps getAppProps(){ return appProps; }

    //misc runtime options

    public static boolean doMetricOptions() {
	return getBooleanProp("doMetricOptions", false);
    }

    public static boolean rtfmOn(){
	return getBooleanProp("rtfmOn", true);
    }

    public static int getBackgroundRGB() {
	// Stored as an int, but getIntProp also accepts "0x" hex text, which lets colour values be
	// saved in readable form.
	return getIntProp("backgroundRGB", 0x000000);
    }

    // graph line width
    public static int getPenWidth(){
	return getIntProp("penWidth", 1);
    }

    public static boolean doCheckBoxes(){
	return getBooleanProp("doCheckBoxes", true);
    }

    public static String getLastSettingsDirectory(){
	// Fallback chain: lastSettingsDirectory, then lastDirectory, then user.dir, then ".".
	return appProps.getProperty("lastSettingsDirectory",
				    getLastDirectory());
    }

    public static void setLastSettingsDirectory(String dir){
	if(dir != null){
	    appProps.put("lastSettingsDirectory", dir);
	}
    }

    public static String getLastExportDirectory(){
	return appProps.getProperty("lastExportDirectory",
				    getLastDirectory());
    }

    public static void setLastExportDirectory(String dir){
	if(dir != null){
	    appProps.put("lastExportDirectory", dir);
	}
    }

    public static String getLastDirectory() {
	String dft = System.getProperty("user.dir");
	// An unset or blank user.dir becomes ".", so the default is never empty.
	if(dft == null || dft.trim().length() == 0){
	    dft = ".";
	}
	return appProps.getProperty("lastDirectory", dft);
    }

    public static void setLastDirectory(String dir){
	if(dir != null){
	    appProps.put("lastDirectory", dir);
	}
    }

    public static String getLastAliasName(String org) {
	// For an original name "RawMDPSensor" the key is "RawMDPSensor.alias";
	// ECULocationMap.getLastAlias uses the stored value to choose which alias object an address
	// lookup returns, and null keeps the original.
	String key = org + ".alias";
	return appProps.getProperty( key );
    }

    public static void setLastAliasName(String org, String alias) {
	String key = org + ".alias";
	appProps.put(key, alias);
    }

    // format used for generated capture filenames
    public static String getCaptureFilenameDateFormat(){
	return appProps.getProperty("captureFilenameDateFormat",
				    "MMddyyyy");
    }

    public static void setDefaultCalcsetString(String calcsetString){
	if(calcsetString != null){
	    appProps.put("defaultCalcsetString", calcsetString);
	}
    }

    public static String getDefaultCalcsetString() {
	return appProps.getProperty("defaultCalcsetString",
				    "RPM,AirFlow,FrontO2");
    }

    /**
       Returns empty string if the comment is one day old, so comments
       enetered on a previous session are effectively cleared.
     */
    public static synchronized String getDefaultComment(){
	//ensure that the last entered comment is cleared between runs of the app
	if( !defaultCommentsVerified ){
	    defaultCommentsVerified = true;
	    String date = appProps.getProperty("defaultCommentDate");
	    java.text.SimpleDateFormat fmt =
		new java.text.SimpleDateFormat("MMM d yyyy");
	    // Day-level text such as "Mar 4 2021"; any stored date not equal to today, not only one
	    // exactly a day old, counts as stale.
	    String today = fmt.format( new java.util.Date() );  

	    if( date == null || !today.equals(date) ){
		// Clears the comment to the empty string and stamps today, so later reads today keep
		// whatever is entered next.
		Environment.setDefaultComment( "", today);
	    }
	}
	return appProps.getProperty("defaultComment");
    }

    //set the entered comment
    public static synchronized void setDefaultComment(String comment){
	// The first set in a run also stamps today's date, so the comment survives into a later run on
	// the same day; this pattern must match the one in getDefaultComment or the equality check
	// would always clear it.
	if( ! defaultCommentsVerified ){
	    defaultCommentsVerified =  true;
	    java.text.SimpleDateFormat fmt =
		new java.text.SimpleDateFormat("MMM d yyyy");
	    setDefaultComment(comment, fmt.format( new java.util.Date() ));
	}
	else{
	    // After the flag is set only the text changes and the stored date is left as it was.
	    _setDefaultComment(comment);
	}
    }

    private static synchronized void setDefaultComment(String comment,
						       String date){
 	appProps.put("defaultCommentDate", date);
	_setDefaultComment(comment);
    }

    private static synchronized void _setDefaultComment(String comment) {
 	appProps.put("defaultComment", comment);
    }

    public static void setAutoframeOnCapture(boolean val){
	setBooleanProp("autoframeOnCapture", val);
    }

    public static boolean getAutoframeOnCapture(){
	return getBooleanProp("autoframeOnCapture", false);
    }

    public static void setAutoNotesOnCapture(boolean val){
	setBooleanProp("autoNotesOnCapture", val);
    }

    public static boolean getAutoNotesOnCapture() {
	return getBooleanProp("autoNotesOnCapture", false);
    }

    //automatically start caching from ecu on startup/reopen
    public static void setAutoECUCache(boolean val){
	setBooleanProp("autoECUCache", val);
    }

    public static boolean getAutoECUCache() {
	return getBooleanProp("autoECUCache", true);
    }

    //so you can display the graph during a capture, without seeing the scrolling
    public static void setBlankOnCapture(boolean val){
	setBooleanProp("blankOnCapture", val);
    }

    public static boolean getBlankOnCapture() {
	return getBooleanProp("blankOnCapture", false);
    }

    //enter a unique name for your file automatically on capture
    public static void setAutoFilenameOnCapture(boolean val){
	setBooleanProp("autoFilenameOnCapture", val);
    }

    public static boolean getAutoFilenameOnCapture() {
	return getBooleanProp("autoFilenameOnCapture", true);
    }

    //graph axes stuff... maybe just let it scale.
    public static float getMinTorque() {
	return getFloatProp("minTorque", -500.0f);
    }

    public static float getMaxTorque(){
	return getFloatProp("maxTorque", 1000.0f);
    }

    //environmental stuff

    public static void setFwdCar(boolean val){
	setBooleanProp("isFwdCar", val);
    }

    public static boolean getFwdCar() {
	return getBooleanProp("isFwdCar", false);
    }

    public static void setInjectorSize(String val){
	if(val != null){
	    appProps.put("injectorSize", val);
	}
    }

    public static String getInjectorSize() {
	// The float is truncated, not rounded: a stored "550.7" gives "550", and "2000" is clamped
	// first and gives "1200".
	return Integer.toString( (int)getInjectorSizeFloat() );
    }

    public static float getInjectorSizeFloat() {
	return getFloatProp("injectorSize", 450.0f, 250.0f, 1200.0f);
    }

    public static void setDeadTime(String val) {
	if(val != null){
	    appProps.put("deadTime", val);
	}
    }

    public static String getDeadTime() {
	return Integer.toString( (int)getDeadTimeFloat());
    }

    public static float getDeadTimeFloat() {
	return getFloatProp("deadTime", 200.0f, 0.0f, 1000.0f);
    }

    public static void setVehicleMass(String val) {
	if(val != null){
	    appProps.put("vehicleMass", val);
	}
    }

    public static String getVehicleMass() {
	return Formatter.format( getVehicleMassFloat(), 0);
    }

    public static float getVehicleMassFloat() {
	return getFloatProp("vehicleMass", 1560.0f, 0.0f, 5000.0f);
    }

    public static void setTireCirc(float val){
	appProps.put("tireCirc", Formatter.format(val, 2 ));
    }

    public static String getTireCirc(){
	return Formatter.format( getTireCircFloat(), 2);
    }

    public static float getTireCircFloat() {
	return getFloatProp("tireCirc", 2.0f, 0.0f, 5.0f);
    }

    public static void setTireWidth(String val) {
	if(val != null) {
	    appProps.put("tireWidth", val);
	}
    }

    public static String getTireWidth() {
	return Formatter.format( getTireWidthFloat(), 0);
    }

    public static float getTireWidthFloat() {
	return getFloatProp("tireWidth", 205.0f, 100.0f, 300.0f);
    }

    public static void setTireAspect(String val) {
	if(val != null){
	    appProps.put("tireAspect", val);
	}
    }

    public static String getTireAspect() {
	return Formatter.format( getTireAspectFloat(), 0);
    }

    public static float getTireAspectFloat() {
	return getFloatProp("tireAspect", 55.0f, 10.0f, 100.0f);
    }

    public static void setRimDiam(String val) {
	if(val != null){
	    appProps.put("rimDiam", val);
	}
    }

    public static String getRimDiam() {
	return Formatter.format( getRimDiamFloat(), 0);
    }

    public static float getRimDiamFloat() {
	return getFloatProp("rimDiam", 16.0f, 8.0f, 22.0f);
    }

    public static void setDrivetrainLoss(String val){
	if(val != null){
	    appProps.put("drivetrainLoss", val);
	}
    }

    public static String getDrivetrainLoss() {
	return Formatter.format( getDrivetrainLossFloat(), 2);
    }

    public static float getDrivetrainLossFloat() {
	return getFloatProp("drivetrainLoss", 0.2f, 0.0f, 1.0f);
    }

    public static void setFuelSG(String val) {
	if(val != null) {
	    appProps.put("fuelSG", val);
	}
    }

    public static String getFuelSG() {
	// Float.toString keeps the decimals, e.g. "0.76", unlike the whole-number getters above.
	return Float.toString( getFuelSGFloat() );
    }

    public static float getFuelSGFloat(){
	return getFloatProp("fuelSG", 0.76f, 0.5f, 1.0f);
    }



    // Screen positioning.

    public static void setLastFrameSize(Dimension dim) {
	appProps.put("lastFrameWidth", new Integer(dim.width).toString() );
	appProps.put("lastFrameHeight", new Integer(dim.height).toString());
    }

    public static Dimension getLastFrameSize() {
	Dimension dim = new Dimension();
	dim.width = getIntProp("lastFrameWidth", 430);
	dim.height = getIntProp("lastFrameHeight", 320);
	return dim;
    }

    public static void setLastFrameLocation(Point pt) {
	appProps.put("lastFrameX", new Integer(pt.x).toString() );
	appProps.put("lastFrameY", new Integer(pt.y).toString() );
    }

    public static Point getLastFrameLocation() {
	Point pt = new Point();
	pt.x = getIntProp("lastFrameX", 50);
	pt.y = getIntProp("lastFrameY", 50);
	return pt;
    }

    public static float getGraphXScale() {
	// Default 15000000, clamped to the range 1000000 to 120000000.
	return getFloatProp("lastGraphXScale", 15000000.0f, 1000000.0f,
			    120000000.0f);
    }
	
    public static void setGraphXScale(float scale) {
	appProps.put("lastGraphXScale",
		     new Float(scale).toString() );
    }


    //internal convenience functions

    private static float getFloatProp(String name, float defVal) {
	float val = defVal;
	try {
	    String prop = appProps.getProperty(name);
	    // A missing key keeps defVal; text Float.valueOf rejects, e.g. "abc", throws and is
	    // replaced by defVal.
	    if(prop != null) val = Float.valueOf(prop).floatValue();
	}
	catch(NumberFormatException e) {
	    // fine, use dedefVal already set
	    val = defVal;
	}
	return val;
    }

    private static float getFloatProp(String name, float defVal,
				      float min, float max) {
	float val = getFloatProp(name, defVal);
	// Clamping follows parsing, so a stored tireCirc of "7" reads as 5.0 and "-1" as 0.0.
	if(val < min) {
	    val = min;
	}
	else if(val > max) {
	    val = max;
	}

	return val;
    }

    public static int getIntProp(String name, int defVal) {
	int i;
	String prop = appProps.getProperty(name);
	if(prop == null){ return defVal; }
	// Upper-casing lets both "0x" and "0X" reach the hex branch and normalises the hex digits.
	prop = prop.toUpperCase();

	try {
	    // the hex stuff allows us to save Color values
	    if( prop.length() > 2 && prop.charAt(1) == 'X') {
		// 0xSomething -- this overrides 0xxSomething
		i = Integer.parseInt(prop.substring(2), 16);
	    }
	    else {
		// Plain decimal otherwise; non-numeric text drops to the catch and returns defVal.
		i = Integer.parseInt(prop, 10);
	    }
	}
	catch(NumberFormatException e){
	    i = defVal;
	}

	return i;
    }

    public static int getIntProp(String name, int defVal,
				 int min, int max) {
	int val = getIntProp(name, defVal);
	// Example: graphUpdate stored as "0" reads as 1, and "250" as 100.
	if(val < min){ val = min;}
	else if(val > max){ val = max; }
	return val;
    }

    public static boolean getBooleanProp(String name, boolean defVal){
	// The default only applies when the key is absent; a stored value is true only for "true" in
	// any case, so "yes" reads as false even when defVal is true.
	return (new Boolean( appProps.getProperty(name,
					     (defVal ? "true" : "false") )
			     )).booleanValue();
    }

    public static void setBooleanProp(String name, boolean val) {
	// Stores "true" or "false", the exact text getBooleanProp recognises.
	appProps.put(name, (new Boolean(val)).toString() );
    }

    public static void setGraphUpdate(String val) {
	if(val != null){
	    appProps.put("graphUpdate", val);
	}
    }

    public static String getGraphUpdate() {
	return Integer.toString( getGraphUpdateInt() );
    }

    public static int getGraphUpdateInt() {
	return getIntProp("graphUpdate", 4, 1, 100);
    }

    public static void setTextUpdate(String val){
	if(val != null){
	    appProps.put("textUpdate", val);
	}
    }

    public static String getTextUpdate() {
	return Integer.toString( getTextUpdateInt() );
    }

    public static int getTextUpdateInt() {
	return getIntProp("textUpdate", 20, 1, 100);
    }

    //hold on to last selection
    public static void setPortID(String val) {
	if(val != null){
	    appProps.put("portID", val);
	}
    }

    public static String getPortID() {
	//last selection
	String id = appProps.getProperty("portID");
	// A remembered ID is returned as is, without checking that the port is still present.
	if(id != null){ return id; }

	//grab one of the system's choices
	id = null;
	// Otherwise the first port javax.comm enumerates is chosen and saved, so later calls return
	// the same one; with no ports the result is null and nothing is stored.
	Enumeration ports = CommPortIdentifier.getPortIdentifiers();
	if(ports != null && ports.hasMoreElements() ){
	    id = ( (CommPortIdentifier)ports.nextElement() ).getName();
	    setPortID(id); //remember it as the selection
	}
	return id;
    }

    public static ECU getECU(){
	// Returns the instance made by the latest loadProps, or null before it.
	return ecu;
    }
}
