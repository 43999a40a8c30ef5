package data;

/**
 * Dummy calculation routine 
 */
public class DummyCalc 
  extends CalcRoutine 
{


  /**
   * Empty, so canCalculate always passes for it.
   */
  static final String[] reqLocs = new String[0];
    


  /**
   * Set the datastream and display desc for this calcroutine
   */
  public void setInfo(TOC dataStream, DisplayDesc displayDesc) {
  }


  protected void _reset() {
  }


  public float next(float[] vals) {
    // Placeholder value for disabled entries.
    return 0;
  }

    
  public String[] getReqLocs() {
    return reqLocs;
  }
}
