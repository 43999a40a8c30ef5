/*
 * Converts RawBaroPress linearly as raw*0.146+0.11, so a raw 100 gives 14.71; a missing name falls
 * back to column 0.
 */
package data;

public class BaroCalc extends CalcRoutine {

static final String[] reqLocs = {"RawBaroPress"};

int ind;

public void setInfo(TOC toc, DisplayDesc desc)
{
  ind = toc.indexOf("RawBaroPress");

  if(ind == -1)
  {
    System.err.println("RawBaroPress not present!");
    ind = 0;
  }
}

protected void _reset() {}

public float next(float[] vals)
{
  return vals[ind] * 0.146f + 0.11f;
}

public String[] getReqLocs()
{
  return reqLocs;
}

}
