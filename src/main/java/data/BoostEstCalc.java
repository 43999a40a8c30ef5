/*
 * Estimates boost from AFPerRevCalc by scaling by 13 and subtracting 14.696; negative results use
 * a different scale.
 */
package data;

public class BoostEstCalc extends CalcRoutine {

AFPerRevCalc aprCalc = new AFPerRevCalc();

public void setInfo(TOC toc, DisplayDesc desc)
{
  aprCalc.setInfo(toc, desc);
}

protected void _reset()
{
  aprCalc.reset();
}

public float next(float[] vals)
{
  float boost = aprCalc.next(vals) * 13.0f - 14.696f;
  // Rescales vacuum by 29.921/14.696; for example, -7.348 becomes about -14.96.
  if(boost < 0) boost = boost * 29.921f / 14.696f;
  return boost;
}

public String[] getReqLocs()
{
  return aprCalc.getReqLocs();
}

}
