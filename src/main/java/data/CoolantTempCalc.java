package data;

/**
 * Coolant temperature calc routine.
 */
public class CoolantTempCalc 
  extends CalcRoutine 
{

  static final String[] reqLocs = { "RawCoolantTemp" };

  int ind;


  /**
   * Set the datastream and display desc for this calcroutine
   */
  @Override
  public void setInfo(TOC dataStream, DisplayDesc displayDesc) {
    ind = dataStream.indexOf("RawCoolantTemp");

    if (ind == -1) {
      System.err.println("RawCoolantTemp not present!");
      ind = 0;
    }
  }


  @Override
  protected void _reset() {
  }



  @Override
  public float next(float[] vals) {
    int[] farcat = 
    {
        238,// 14COLCT 0
          190,// 14COLCT 1
          160,// 14COLCT 2
          144,// 14COLCT 3
          132,// 14COLCT 4
          123,// 14COLCT 5
          115,// 14COLCT 6
          108,// 14COLCT 7
          101,// 14COLCT 8
          95, // 14COLCT 9
          88,// 14COLCT A
          81,// 14COLCT B
          73,// 14COLCT C
          64,// 14COLCT D
          51,// 14COLCT E
          21,// 14COLCT F
          21 // 14COLCT F + 1 (not really known but put it at 14colct f's level)
    };
    // The raw value must be below 256 so that row+1 stays within the 17 entries. Values are
    // interpolated linearly between rows: raw 20 gives 190 - 4*30/16 - 80 = 102.5, then 216.5
    // after conversion.
    int row = (int)vals[ind] / 16;

    float cel = farcat[row] - ((vals[ind] % 16f) *
        (farcat[row] - farcat[row+1]) / 16f)-80f;
    
    return (cel * 1.8f + 32f);
  }
  
  
  @Override
  public String[] getReqLocs() {
    return reqLocs;
  }
}
