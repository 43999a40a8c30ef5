package data;

/**
 * Class represents a single logical location stored within the emulator's
 * memory.
 */
public class ECULocation {

  /**
   * The name of this location in the ecu
   */
  private String name;


  /**
   * The address of this location in the ecu
   */
  private int address;

  
  /**
   * The data width at this address
   */
  private int width;

  
  /**
   * <code>realName</code> will be non-<code>null</code> when this location is
   * an <i>alias</i> of another set of locations.
   */
  private String realName = null;

  
  /**
   * Get the name of this location
   */
  public String getName() {
    return name;
  }


  /**
   * Get the address of this location
   */
  public int getAddress() {
    return address;
  }


  /**
   * Get the width of the data stored at this location 
   */
  public int getWidth() {
    return width;
  }

  
  /**
   * Determine if this is an alias of another already-defined address.
   * 
   * @return true if this is an alias and false otherwise.
   */
  public boolean isAlias() {
    // An alias carries the name of the location it stands for in realName. Plain locations leave
    // it null.
    return (realName != null);
  }

  
  /**
   * The real name of this location
   */
  public String getRealName() {
	  return realName;
  }
  

  /**
   * Set the name of this location
   */
  private void setName(String pName) {
    // The setters are private, so a location cannot change after construction.
    name = pName;
  }


  /**
   * Set the address of this location
   */
  private void setAddress(int pAddress) {
    address = pAddress;
  }

  
  /**
   * Set the width of this location
   */
  private void setWidth(int pWidth) {
    width = pWidth;
  }


  /**
   * Construct an ECULocation
   * @param pName The name of this location in the ecu
   * @param pAddress The address of this location in the ecu
   * @param pWidth The width of this data type at this address
   */
  public ECULocation(String pName, int pAddress, int pWidth) {
    setName(pName);
    setAddress(pAddress);
    setWidth(pWidth);
  }

  
  /**
   * Construct an <i>alias</i> of another location.
   * 
   * @param pName The name of this location
   * @param pAddress The address of this location
   * @param pWidth The data width of this location
   * @param pRealName The name of the location this one is an alias of
   */
  public ECULocation(String pName, int pAddress, int pWidth, String pRealName) {
	// Name, address and width are set as in the plain constructor, then realName. A null pRealName
	// yields a location that is not an alias.
	this(pName, pAddress, pWidth);
	realName  = pRealName;
  }
  
}
