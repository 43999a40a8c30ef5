/*
 * Divides the AirFlowCalc result by 7.560 and reuses that calculation's setInfo index lookup and
 * required names.
 */
package data;

public class AirFlowlbpmCalc extends CalcRoutine {

AirFlowCalc gpsCalc = new AirFlowCalc();

public void setInfo(TOC toc, DisplayDesc desc)
{
  gpsCalc.setInfo(toc, desc);
}

protected void _reset()
{
  gpsCalc.reset();
}

public float next(float[] vals)
{
  return gpsCalc.next(vals) / 7.560f;
}

public String[] getReqLocs()
{
  return AirFlowCalc.reqLocs;
}

}
