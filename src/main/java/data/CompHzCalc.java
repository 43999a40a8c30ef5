/*
 * Computes InjOnTime-style ratios here for air volume: setInfo finds the AvgAirVolPerRevY and
 * RawMPR positions in the TOC, falling back to position 0 when either is absent, and next scales
 * their ratio by 804.4 for each data block.
 */
package data;

/**
 * Compressor calc routine
 */
public class CompHzCalc 
  extends CalcRoutine 
{

    
  static final String[] reqLocs = { "AvgAirVolPerRevY",
				    "RawMPR" };

  int airInd;
  int mprInd;


  /**
   * Set the datastream and display desc for this calcroutine
   */
  public void setInfo(TOC dataStream, DisplayDesc displayDesc) {
    airInd = dataStream.indexOf("AvgAirVolPerRevY");
    mprInd = dataStream.indexOf("RawMPR");

    if (airInd == -1) {
      System.err.println("AvgAirVolPerRevY not present!");
      airInd = 0;
    }
    if (mprInd == -1) {
      System.err.println("AirFlowCalc: RawMPR not present!");
      mprInd = 0;
    }
  }


  protected void _reset() {
  }



  protected void _reset(float[][] dsblocks) {
    reset(dsblocks);
  }


  public float next(float[] vals) {
    
    // A zero RawMPR returns 0 rather than dividing by zero; e.g. air 10 and MPR 402.2 give 10 *
    // 804.4 / 402.2 = 20.
    if (vals[mprInd] == 0) {
      return 0;
    } else {
      return ( vals[airInd] * 804.4f / vals[mprInd] );
    }
  }

  public String[] getReqLocs() {
    return reqLocs;
  }
}
