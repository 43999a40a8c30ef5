/*
 * Scales the airflow from a nested AirFlowCalc by the RawMPR reading over 62500; setInfo must run
 * first so both column indices resolve.
 */
package data;

public class AFPerRevCalc extends CalcRoutine {

AirFlowCalc gpsCalc = new AirFlowCalc();
int mprInd;

public void setInfo(TOC toc, DisplayDesc desc)
{
  gpsCalc.setInfo(toc, desc);

  mprInd = toc.indexOf("RawMPR");

  if(mprInd == -1)
  {
    System.err.println("AirFlowCalc: RawMPR not present!");
    mprInd = 0;
  }
}

protected void _reset()
{
  gpsCalc.reset();
}

public float next(float[] vals)
{
  // A zero RawMPR gives zero, since AirFlowCalc also returns zero in that case.
  return gpsCalc.next(vals) * vals[mprInd] / 62500;
}

public String[] getReqLocs()
{
  return gpsCalc.getReqLocs();
}

}
