/*
 * Derives an airflow figure from the TBCrctdAirVolPerRev and RawMPR columns, whose indices setInfo
 * resolves once; a missing name logs an error and falls back to column 0.
 */
package data;

public class AirFlowCalc extends CalcRoutine {

static final String[] reqLocs = {"TBCrctdAirVolPerRev", "RawMPR"};

int airInd, mprInd;

public void setInfo(TOC toc, DisplayDesc desc)
{
  airInd = toc.indexOf("TBCrctdAirVolPerRev");
  mprInd = toc.indexOf("RawMPR");

  if(airInd == -1)
  {
    System.err.println("TBCrctdAirVolPerRev not present!");
    airInd = 0;
  }

  if(mprInd == -1)
  {
    System.err.println("AirFlowCalc: RawMPR not present!");
    mprInd = 0;
  }
}

protected void _reset()
{
}

public float next(float[] vals)
{
  // Guards the division below, so a zero RawMPR reports zero flow.
  if(vals[mprInd] == 0) return 0.0f;
  final float egvpr = vals[airInd];
  final float mpr = vals[mprInd];
  float liters = egvpr * 236.0f / mpr - 1.8f;
  // Values below 10 get a linear correction; for example, 5 becomes 5*0.94+0.6 = 5.3.
  if(liters < 10.0)
    liters = liters * 0.94f + 0.6f;

  return liters;
}

public String[] getReqLocs()
{
  return reqLocs;
}

}
