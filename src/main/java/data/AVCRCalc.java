/*
 * Converts the AVCRSensor reading linearly: subtract 78, then divide by 3.5, so a raw 78 gives 0
 * and 113 gives 10.
 */
package data;

public class AVCRCalc extends CalcRoutine {

static final String[] reqLocs = {"AVCRSensor"};

int ind;

public void setInfo(TOC toc, DisplayDesc desc)
{
  ind = toc.indexOf("AVCRSensor");

  if(ind == -1)
  {
    System.err.println("AVCRSensor not present!");
    ind = 0;
  }
}

protected void _reset() {}

public float next(float[] vals)
{
  return (vals[ind] - 78.0f) / 3.5f;
}

public String[] getReqLocs()
{
  return reqLocs;
}

}
