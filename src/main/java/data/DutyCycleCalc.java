/*
 * Computes InjOnTime * 3.125 / RawMPR for each data block, using field positions that setInfo
 * looks up in the TOC; a missing field falls back to position 0 after a message on standard error.
 */
package data;

/**
 * Injector Duty Cycle calc routine
 */
public class DutyCycleCalc 
  extends CalcRoutine 
{

    
  static final String[] reqLocs = { "InjOnTime", "RawMPR" };

  int injInd;
  int mprInd;


  /**
   * Set the datastream and display desc for this calcroutine
   */
  public void setInfo(TOC dataStream, DisplayDesc displayDesc) {
    injInd = dataStream.indexOf("InjOnTime");
    mprInd = dataStream.indexOf("RawMPR");

    if (injInd == -1) {
      System.err.println("DutyCycleCalc: InjOnTime not present!");
      injInd = 0;
    }
    if (mprInd == -1) {
      System.err.println("DutyCycleCalc: RawMPR not present!");
      mprInd = 0;
    }
  }


  protected void _reset() {
  }



  public float next(float[] vals) {
    
    // A zero RawMPR returns 0 instead of dividing; e.g. on-time 64 and MPR 10 give 64 * 3.125 / 10
    // = 20.
    if (vals[mprInd] == 0) {
      return 0;
    } else {
      return ( vals[injInd] * 3.125f / vals[mprInd] );
    }
  }

  public String[] getReqLocs() {
    return reqLocs;
  }
}
