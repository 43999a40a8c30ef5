/*
 * Scales the RawBatVolts reading by 0.073, so a raw 190 gives 13.87; setInfo resolves the column
 * and falls back to column 0 if it is absent.
 */
package data;

public class BatVoltsCalc extends CalcRoutine {

  static final String[] reqLocs = {"RawBatVolts"};

  int ind;

  public void setInfo(TOC toc, DisplayDesc desc)
  {
    ind = toc.indexOf("RawBatVolts");

    if(ind == -1)
    {
      System.err.println("RawBatVolts not present!");
      ind = 0;
    }
  }
  
  protected void _reset() {}
  
  public float next(float[] vals)
  {
    return vals[ind] * 0.073f;
  }

  public String[] getReqLocs()
  {
    return reqLocs;
  }

}
