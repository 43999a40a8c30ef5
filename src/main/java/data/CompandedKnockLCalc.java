/*
 * Turns the companded knock byte found at the description's address name into a linear level, and
 * keeps the last non-zero level in savedKnock across calls so a zero reading repeats it.
 */
package data;

/**
 * Knock calculation for companded knock sensor.  Returns last non-zero value
 */
public class CompandedKnockLCalc
  extends CalcRoutine 
{

  int valInd;
  int savedKnock = 0;


  /**
   * Set the datastream and display desc for this calcroutine
   */
  public void setInfo(TOC dataStream, DisplayDesc displayDesc) {
    valInd = dataStream.indexOf(displayDesc.getAddrName());

    if (valInd == -1) {
      System.err.println(displayDesc.getAddrName()+" not present!");
      valInd = 0;
    }
  }


  protected void _reset() {
  }


  public float next(float[] vals) {
    int knock = (int)vals[valInd] & 0xff;
    
    // Up to 102: subtract 10, clamp at 0, round odd up, halve, so 15 gives 5, 6, then 3; above
    // 102, (raw - 79) * 2 capped at 255, so 110 gives 62.
    if (knock <= 102) {
      knock -= 10;
      
      if (knock < 0) {
        knock = 0;
      }
      knock += (knock & 0x01);
      
      knock /= 2;
      
    } else {
      knock -= 79;
      knock *= 2;
      
      if (knock > 255)
        {
          knock = 255;
        }
    }

    if (knock > 0)
      {
        savedKnock = knock;
      }
    return savedKnock;
  }
  
    
  public String[] getReqLocs() {
    return null;
  }
}
