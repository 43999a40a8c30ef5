package data;

/**
 * A class to keep track of which locations are sampled within a given data log
 * file. This class is different from the GUILocation array in Environment. The
 * Environment list is the sum of all possible locations. If a location does not
 * appear in the specified data file, then it cannot be displayed.
 *  
 */
public class TOC {
	/* An array of the locations sampled from the ECU */
    String [] vals; //Locations in the data

    /**
     * Starting with the GUI representation check all of the locations sampled
     * from the ECU and compare them to each other. If any location from the
     * GUI display cannot be found from the data logged then return false.
     * 
     * @param stringArray An array of shortnames for each location to be checked
     * @return A boolean representing whether or not the GUI locations lie
     *         within the ECU locations.
     */
    public boolean hasAll(String [] stringArray) {
        // An empty request returns true, and aliases count as present because the check goes
        // through indexOf.
        for(int i = 0; i < stringArray.length; i++){
            if (indexOf(stringArray[i]) == -1)
                return false;
        }
        return true;
    }
    
    /**
     * Search the length of the sampled locations to see if the requested
     * location is present. This method performs a very low level search for the
     * location. If the location cannot be found then the ECULocationMap is
     * checked to see if the indicated location is an alias for an actual
     * sampled location. If so the search is performed on the name for which
     * the requested string is an alias.
     * 
     * @param loc The shortname of the location for which the sampled
     *          locations will searched.
     * @return The position of the location in the sampled data (one past its
     *         array index), or -1 if it was not sampled
     */
    public int indexOf(String loc) {
        // With no sampled list every lookup fails, and so does hasAll for any non-empty request.
        if (vals == null)
            return -1;
        // Exact names are tried before aliases, so a sampled name always wins over an alias with
        // the same spelling.
        for (int i = 0; i < vals.length; i++) {
            // Positions are one-based because column 0 of a data line is the timestamp (TorqueCalc
            // reads line[0] as time). Callers must not use the result as an index into vals.
            if (vals[i].equals(loc))
                return i + 1;
        }
        // Only a name the location map marks as an alias is retried, under its real name. Any
        // other unknown name gives -1.
        ECULocation eculoc = ECULocationMap.getLocByName(loc);
	    if (eculoc != null && eculoc.isAlias())
	        return indexOf (eculoc.getRealName());    
	    return -1;
    }
    
    /**
     * Does a simple shallow copy of the array.
     * 
     * @return A simple shallow copy of the array.
     */
    public String[] getValsCopy()
        { String [] t = new String[vals.length]; System.arraycopy (vals, 0, t, 0, vals.length); return t; }
    
    /**
     * Returns the array of sampled locations.
     * 
     * @return The array of sampled locations.
     */
    public String[] getVals () { return vals; }
    
    /**
     * Initialize the sampled location array with the passed array.
     * 
     * @param loc The array of sampled locations
     */
    public TOC (String [] loc) { vals = loc; }
}
