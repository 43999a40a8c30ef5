package data;

import java.util.Enumeration;
import java.util.Hashtable;

/**
   Creates ECULocation objects for any named ECU location or
   aliases to locations.  <p>

   NOTES:
   <OL>
      <LI> Information to support ECUs with different data memory maps
      is not supported but can be added here if and when it is ever
      necessary.

      <LI>This long-winded-but-inefficient technique for instantiating
      required objects was selected so that the entire scheme for keeping
      track of and constructing ECULocation objects can be kept isolated
      here.
   </OL>


 */


public class ECULocationMap {
    // Some ECU specific addresses to the memory map we use in place
    // of names.  Here we associate these names with the addresses and
    // provide methods to access needed info.  This could be done using
    // properties or a plain text file but if the end-user wants to
    // create these locations they can do it by creating an ECULOcation
    // object in their own code.

    public static final int OPT_LOC_START_ID = 224;

    /**
     * Set true only as the last step of init, after every location and alias is registered.
     */
    private static boolean initialized = false;

    // First we hold all initialized objects here, keyed by their
    // address mapping and their name.
    static Hashtable locsByName = new Hashtable();
    /**
     * Holds only locations added by addLocation; aliases share an address but are reachable only
     * through locsByName and locAliases.
     */
    static Hashtable locsByAddress = new Hashtable();
    //keyed by locname and then by name.
    static Hashtable locAliases = new Hashtable();

    //names we use, which may not match the ecu programmers names
    static final String LOC_AdjToolIgnDelay     = "AdjToolIgnDelay";
    static final String LOC_IdleSetting         = "IdleSetting";
    static final String LOC_InjOnTime           = "InjOnTime";
    static final String LOC_EngineState         = "EngineState";
    static final String LOC_KnockRetard         = "KnockRetard";
    static final String LOC_KnockThreshold      = "KnockThreshold";
    static final String LOC_LTFuelTrim1         = "LTFuelTrim1";
    static final String LOC_LTFuelTrim2         = "LTFuelTrim2";
    static final String LOC_LTFuelTrim3         = "LTFuelTrim3";
    static final String LOC_LatestSpeed         = "LatestSpeed";
    static final String LOC_LearnedIdleOffset   = "LearnedIdleOffset";
    static final String LOC_LearnedIdleOffsetAC = "LearnedIdleOffsetAC";
    static final String LOC_LongTermOctane      = "LongTermOctane";
    static final String LOC_MILCtl              = "MILCtl";
    static final String LOC_OpenLoopEnrichment  = "OpenLoopEnrichment";
    static final String LOC_RawBaroPress        = "RawBaroPress";
    static final String LOC_RawBatVolts         = "RawBatVolts";
    static final String LOC_RawCoolantTemp      = "RawCoolantTemp";
    static final String LOC_RawFrO2Volts        = "RawFrO2Volts";
    static final String LOC_RawIntakeTemp       = "RawIntakeTemp";
    static final String LOC_RawMDPSensor        = "RawMDPSensor";
    static final String LOC_AVCRSensor          = "AVCRSensor";
    static final String LOC_GM3BarSensor        = "GM3BarSensor";
    static final String LOC_FourBarSensor       = "FourBarSensor";
    static final String LOC_OldFourBarSensor    = "OldFourBarSensor";
    static final String LOC_GSensor             = "GSensor";
    static final String LOC_OffsetCoolantTemp   = "OffsetCoolantTemp";
    static final String LOC_RawKnock1           = "RawKnock1";
    static final String LOC_RawKnock2           = "RawKnock2";
    static final String LOC_RawKnock3           = "RawKnock3";
    static final String LOC_RawKnock4           = "RawKnock4";
    static final String LOC_RawKnock12          = "RawKnock12";
    static final String LOC_RawKnock34          = "RawKnock34";
    static final String LOC_RawMPR              = "RawMPR";
    static final String LOC_RawRrO2Volts        = "RawRrO2Volts";
    static final String LOC_RawThrotPos         = "RawThrotPos";
    static final String LOC_STFuelTrim          = "STFuelTrim";
    static final String LOC_SavedHwBits1        = "SavedHwBits1";
    static final String LOC_SelectedLTFTVal     = "SelectedLTFTVal";
    static final String LOC_TBCrctdAirVolPerRev = "TBCrctdAirVolPerRev";
    static final String LOC_SolenoidCtl         = "SolenoidCtl";
    static final String LOC_ManualOLFT          = "ManualOLFT";
    static final String LOC_AvgAirVolPerSec     = "AvgAirVolPerSec";
    static final String LOC_WidebandO2Sensor    = "WidebandO2Sensor";
    static final String LOC_AEMWidebandO2Sensor = "AEMWidebandO2Sensor";
    static final String LOC_PLXWidebandO2Sensor = "PLXWidebandO2Sensor";
    static final String LOC_FJOWidebandO2Sensor = "FJOWidebandO2Sensor";
    static final String LOC_MPX5700ASensor      = "MPX5700ASensor";
    static final String LOC_MDPSensor           = "MDPSensor";
    static final String LOC_SDFactor            = "SDFactor";
    static final String LOC_AvgAirVolPerRev     = "AvgAirVolPerRev";
    static final String LOC_AvgAirVolPerRevX    = "AvgAirVolPerRevX";
    static final String LOC_AvgAirVolPerRevY    = "AvgAirVolPerRevY";
    static final String LOC_AvgAirVolPerRevZ    = "AvgAirVolPerRevZ";



    /**
     * A registered name or alias returns the shared object. Any other name is parsed as a hex
     * address and gets a new, uncached object each call.
     */
    public static ECULocation getLocByName(String name) {
	if(!initialized){ init(); }

	ECULocation e;
	e = (ECULocation)locsByName.get(name);
	if(e != null){
	    return e;
	}

	//user created a name-addr correspondence, paste in the info required
	else{
	    int addr = Formatter.fromHex(name);
	    int width = 1; 

	    //if it's an option location, make it two
	    if( (addr & 0xf000) == 0xf000 && (addr & 0x800) == 0x800){
		width = 2;
	    }

	    //possible to create a location we cannot plot.. whatever.
	    return new ECULocation(name, addr, width);
	}
    }

    /**
     * Aliases are keyed in locsByName too, so this is true for alias names as well as base names.
     */
    public static boolean hasLocationName(String name) {
	if(!initialized){ init(); }
	ECULocation e;
	e = (ECULocation)locsByName.get(name);
	if( e != null){ return true;}
	return false;
    }

    /**
     * A registered address returns the base location or the alias last chosen for it. An
     * unregistered one gets a new object named like "0x00a0".
     */
    public static ECULocation getLocByAddr(int addr) {
	if(!initialized){ init(); }

	ECULocation e;
	e = (ECULocation)locsByAddress.get(new Integer(addr));
	// Lookups by address resolve to an alias only through the saved preference, since
	// locsByAddress never holds aliases.
	if(e != null){ return getLastAlias(e); }
	
	//create a new object
	int width = 1; 

	//if it's an option location, make it two
	if( (addr & 0xf000) == 0xf000 && (addr & 0x800) == 0x800){
	    width = 2;
	}

	//possible to create a location we cannot plot.. whatever.
	return new ECULocation("0x" + Formatter.toHex4(addr), addr, width);
    }

    /**
     * Yields base locations and aliases together, in Hashtable order, which is not insertion
     * order.
     */
    public static Enumeration getECULocations() {
	if(!initialized){ init(); }
	return locsByName.elements();
    }

    // sets up the ECU info, making it quickly available here.
    private static synchronized void init(){
	//threadsafe but not very robust.
	if(initialized){ return; }

	addLocation(LOC_AdjToolIgnDelay, 0x0c, 1);

	// A later location at an address already used replaces the earlier one in locsByAddress, so
	// each address should appear once.
	addLocation(LOC_IdleSetting, 0x50, 1);
	addLocation(LOC_InjOnTime, 0x57, 2);
	addLocation(LOC_EngineState, 0x36, 1);
	addLocation(LOC_KnockRetard, 0x5d, 1);
	addLocation(LOC_KnockThreshold, 0x5e, 1);
	addLocation(LOC_LTFuelTrim1, 0x60, 1);
	addLocation(LOC_LTFuelTrim2, 0x61, 1);
	addLocation(LOC_LTFuelTrim3, 0x62, 1);
	addLocation(LOC_LatestSpeed, 0x63, 1);
	addLocation(LOC_LearnedIdleOffset, 0x64, 1);
	addLocation(LOC_LearnedIdleOffsetAC, 0x65, 1);
	addLocation(LOC_LongTermOctane, 0x66, 1);
	addLocation(LOC_MILCtl, 0x6f, 1);
	addLocation(LOC_OpenLoopEnrichment, 0x84, 1);
	addLocation(LOC_RawBaroPress, 0x8f, 1);
	addLocation(LOC_RawBatVolts, 0x90, 1);
	addLocation(LOC_RawCoolantTemp, 0x91, 1);
	addLocation(LOC_RawFrO2Volts, 0x92, 1);
	addLocation(LOC_RawIntakeTemp, 0x95, 1);

	addLocation(LOC_RawMDPSensor, 0x97, 1);
	// Aliases must follow addLocation of their original, because addAlias silently does nothing
	// for an unregistered name.
	addAlias( LOC_AVCRSensor ,LOC_RawMDPSensor);
	addAlias( LOC_GM3BarSensor , LOC_RawMDPSensor);
	addAlias( LOC_WidebandO2Sensor, LOC_RawMDPSensor);
	addAlias( LOC_AEMWidebandO2Sensor, LOC_RawMDPSensor);
	addAlias( LOC_FJOWidebandO2Sensor, LOC_RawMDPSensor);
	addAlias( LOC_PLXWidebandO2Sensor, LOC_RawMDPSensor);
	addAlias( LOC_MDPSensor, LOC_RawMDPSensor);
	addAlias( LOC_GSensor, LOC_RawMDPSensor);

	//reasonable assumption on the name is you're only going to have
	//one air pressure sensor active at any given time.
	addAlias( LOC_FourBarSensor, LOC_RawMDPSensor);
	addAlias( LOC_MPX5700ASensor, LOC_RawMDPSensor);
	addAlias( LOC_OldFourBarSensor, LOC_RawMDPSensor);

	addLocation(LOC_RawMPR, 0x98, 2);
	addLocation(LOC_RawRrO2Volts, 0x99, 1);
	addLocation(LOC_RawThrotPos, 0x9a, 1);
	addLocation(LOC_STFuelTrim, 0x9f, 1);
	addLocation(LOC_SavedHwBits1, 0xa8, 1);
	addLocation(LOC_SelectedLTFTVal, 0xb0, 1);
	addLocation(LOC_TBCrctdAirVolPerRev, 0xb2, 2);
	addLocation(LOC_SolenoidCtl, 0xce, 1);
	addLocation(LOC_ManualOLFT, 0xcf, 1);
	addLocation(LOC_SDFactor, 0xd1, 1); 
	addLocation(LOC_AvgAirVolPerRevX, 0xd2, 2); 
	addLocation(LOC_AvgAirVolPerRevZ, 0xd3, 2); 
	addLocation(LOC_AvgAirVolPerRevY, 0xd6, 2); 
	addLocation(LOC_OffsetCoolantTemp, 0xd7, 1); 

	addLocation(LOC_RawKnock1, 0xb7, 1);
	addLocation(LOC_RawKnock2, 0xb8, 1);
	addLocation(LOC_RawKnock3, 0xb9, 1);
	addLocation(LOC_RawKnock4, 0xba, 1);

	// Width 0x2 is the same as 2.
	addLocation(LOC_AvgAirVolPerRev, 0x16, 0x2);



	initialized = true;
    }

    /**
     * Re-adding a name or address overwrites the previous entry in that table.
     */
    private static synchronized void addLocation(String name, int addr, int width){
	ECULocation loc = new ECULocation(name, addr, width);
	locsByName.put(name, loc);
	locsByAddress.put(new Integer(addr), loc);
    }

    /**
     * Falls back to loc when it has no aliases, no alias was saved, or the saved name is not one
     * of its aliases.
     */
    private static synchronized ECULocation getLastAlias(ECULocation loc) {
	Hashtable aliases = (Hashtable) locAliases.get(loc.getName());
	if(aliases == null){ return loc; }

	String lastName = Environment.getLastAliasName( loc.getName() );
	if(lastName == null){ return loc; }

	ECULocation alias = (ECULocation) aliases.get(lastName);
	if(alias == null){ return loc; }

	return alias;
    }

    /**
     * The alias copies address and width from org and records org as its original. It is keyed by
     * name only, so getLocByAddr finds it only through getLastAlias.
     */
    private static synchronized void addAlias(String alias, String org){
	ECULocation loc = (ECULocation)locsByName.get(org);
	if(loc == null){ return; }
	
	Hashtable aliases = (Hashtable) locAliases.get(org);
	if(aliases == null){
	    aliases = new Hashtable();
	    locAliases.put(org, aliases);
	}

	ECULocation aloc = new ECULocation(alias, loc.getAddress(),
					   loc.getWidth(), org);
	aliases.put(alias, aloc);
	locsByName.put(alias, aloc);
    }

}
