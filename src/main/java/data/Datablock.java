package data;

/**
 * Represents a single block from the serial stream.
 */
public class Datablock {


  /**
   * Code representing this block as data
   */
  public final static int DATA = 1;


  /**
   * Code representing this block as a mark
   */
  public final static int MARK = 2;


  /**
   * Int corresponding to this type's static int
   */
  int type;


  /**
   * If the type was MARK, this was the text associated with that mark
   */
  String markText;


  /**
   * If the type was DATA, the value of the timestamp is in vals[0], excluding
   * the flag word
   */
  float timeStamp;


  /**
   * If the type was DATA, these are the converted values for this block from
   * the serial stream.
   */
  float[] vals;


  /**
   * Get the type of the block, either DATA or MARK
   * @return The static int representing the type of this block
   */
  public int getType() {
    return type;
  }


  /**
   * Get the timestamp for this block, stored as the first value of a data
   * block.
   */
  public float getTimestamp() {
    // Only valid for DATA blocks, since a MARK block has no values array.
    return vals[0];
  }

  
  /**
   * Used internally to set the normalized timestamp value for a datablock
   * @param pNewStamp The new timestamp value for this block
   */
  void setTimestamp(float pNewStamp) {
    // Writes into the array passed to the constructor, so every holder of that array sees the
    // change.
    vals[0] = pNewStamp;
  }


  /**
   * Get the array of values for this block if its type is DATA. If the type
   * is MARK, null is returned.
   * @return Array of floats if this datablock is a data type
   */
  public float[] getValues() {
    return vals;
  }
  
  
  /**
   * Get the mark's text for this block if its type is MARK. If the type is
   * DATA, null is returned.
   * @return The String text for this mark if the block is a mark type
   */
  public String getMarkText() {
    return markText;
  }
  

  /**
   * Construct a new DATA type
   * @param pVals The values of this block
   */
  public Datablock(float[] pVals) {
    // The array is kept, not copied. Its first entry is the timestamp.
    vals = pVals;
    type = DATA;
  }


  /**
   * Construct a new MARK type
   * @param pText The text string associated with this mark
   */
  public Datablock(String pText) {
    // A MARK block has no values, so getValues returns null and getTimestamp cannot be used.
    markText = pText;
    type = MARK;
  }
}
