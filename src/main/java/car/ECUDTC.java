/*
 * Maps numeric trouble codes to fixed description text. The static block fills one shared
 * Hashtable when the class loads. Both getDTCDesc overloads look a code up there and return
 * NOT_FOUND_DESC for any code not in the table.
 */
package car;

import java.util.Hashtable;

public class ECUDTC {
    /**
     * Returned instead of null, so callers get text to show.
     */
    public static final String NOT_FOUND_DESC = "DTC not found in lookup table";
    
    /**
     * Keys are Integer codes and values are String descriptions; lookups match by Integer value,
     * so a freshly boxed code finds its entry.
     */
    static Hashtable descs = new Hashtable();

    static {

	// Keys are the hex values shown, so a caller holding 0x301 (769 decimal) gets the cylinder 1
	// misfire text.
	descs.put(new Integer(0x100),"Volume air flow circuit malfunction");
	descs.put(new Integer(0x105),"Barometric pressure circuit malfunction");
	descs.put(new Integer(0x110),"Intake air temperature circuit malfunction");
	descs.put(new Integer(0x115),"Engine coolant temperature circuit malfunction");
	descs.put(new Integer(0x120),"Throttle position circuit malfunction");
	descs.put(new Integer(0x125),"Excessive time to enter closed loop fuel control");
	descs.put(new Integer(0x130),"02 sensor circuit malfunction (front)");
	descs.put(new Integer(0x135),"02 sensor heater circuit malfunction (front)");
	descs.put(new Integer(0x136),"02 sensor circuit malfunction (rear)");
	descs.put(new Integer(0x141),"02 sensor heater circuit malfunction (rear)");
	descs.put(new Integer(0x170),"Fuel trim malfunction");
	descs.put(new Integer(0x201),"Injector circuit malfunction - Cylinder 1");
	descs.put(new Integer(0x202),"Injector circuit malfunction - Cylinder 2");
	descs.put(new Integer(0x203),"Injector circuit malfunction - Cylinder 3");
	descs.put(new Integer(0x204),"Injector circuit malfunction - Cylinder 4");
	descs.put(new Integer(0x300),"Random misfire detected");
	descs.put(new Integer(0x301),"Cylinder 1 misfire detected");
	descs.put(new Integer(0x302),"Cylinder 2 misfire detected");
	descs.put(new Integer(0x303),"Cylinder 3 misfire detected");
	descs.put(new Integer(0x304),"Cylinder 4 misfire detected");
	descs.put(new Integer(0x325),"Knock sensor 1 circuit malfunction ");
	descs.put(new Integer(0x335),"Crankshaft position sensor circuit malfunction");
	descs.put(new Integer(0x340),"Camshaft position sensor circuit malfunction");
	descs.put(new Integer(0x400),"Exhaust gas recirculation flow malfunction");
	descs.put(new Integer(0x420),"Catalyst efficiency below threshold");
	descs.put(new Integer(0x440),"Evaporative emission control system malfunction");
	descs.put(new Integer(0x443),"Evaporative emission control system purge control valve circuit malfunction");
	descs.put(new Integer(0x500),"Vehicle speed sensor malfunction");
	descs.put(new Integer(0x505),"Idle control system malfunction");
	descs.put(new Integer(0x700),"Transmission");
	descs.put(new Integer(0x1300),"Ignition timing adjustment circuit malfunction");
	descs.put(new Integer(0x1400),"Manifold Differential Pressure (MDP) sensor circuit malfunction");
	descs.put(new Integer(0x1500),"Generator FR terminal circuit malfunction");

    }
    
    public static String getDTCDesc(int ecuid,Integer dtccode) {
	// A null dtccode makes Hashtable.get throw NullPointerException rather than return the
	// not-found text.
	String desc = (String)descs.get(dtccode);
	if (desc == null) desc = NOT_FOUND_DESC;
	return desc;
    }
    
    public static String getDTCDesc(int ecuid,int dtccode) {
	// Example: code 0x420 returns the catalyst text, while an unlisted code such as 0x999 returns
	// NOT_FOUND_DESC.
	return getDTCDesc(ecuid,new Integer(dtccode));
    }
    
}
