/*
 * Estimates an air to fuel ratio. The AirFlowCalc airflow is corrected by an eight-entry factor
 * table and divided by a density constant. That air mass is then divided by a fuel mass built from
 * injector on-time, dead time and RawMPR. The injector figures come from Environment only in
 * _reset, so reset must run before next. Until then injFlowRateAdj stays 0, and for a nonzero
 * RawMPR the fuel mass is zero, so next returns 100.
 */
package data;

public class AirFuelRatioCalc extends CalcRoutine {

  static final float DEFAULT_INJECTOR_FLOWRATE = 450;
  static final float DEFAULT_FUEL_SG = 0.76f;
  static final float DEFAULT_DEAD_TIME = 200;

  static final String[] reqLocs = {"TBCrctdAirVolPerRev", "InjOnTime", "RawMPR"};

  AirFlowCalc gpsCalc = new AirFlowCalc();
  float injFlowRate = DEFAULT_INJECTOR_FLOWRATE;
  float injDeadTime = DEFAULT_DEAD_TIME;
  float fuelSG = DEFAULT_FUEL_SG;
  float injFlowRateAdj = 0f;


int mprInd, injInd;

public void setInfo(TOC toc, DisplayDesc desc)
{
  gpsCalc.setInfo(toc, desc);

  mprInd = toc.indexOf("RawMPR");
  injInd = toc.indexOf("InjOnTime");

  if(mprInd == -1)
  {
    System.err.println("AFCalc: RawMPR not present!");
    mprInd = 0;
  }

  if(injInd == -1)
  {
    System.err.println("AFCalc: InjOnTime not present!");
    injInd = 0;
  }
}

protected void _reset()
{
  gpsCalc.reset();
  injFlowRate = Environment.getInjectorSizeFloat();
  injDeadTime = Environment.getDeadTimeFloat();
  fuelSG = Environment.getFuelSGFloat();
  injFlowRateAdj = injFlowRate / 60.0f * fuelSG ;
}


public float next(float[] vals)
{

  //Constants
  float AIR_DENSITY = 4.47f;


  float air_vol = gpsCalc.next(vals); 
  
  float air_table[] = { 1.11f, 1.03f, 1.09f, 1.10f, 1.12f, 1.11f, 1.06f, 1.06f };

  // Each table step spans 50 units of airflow, and the index picks the lower entry.
  int ind = (int)(air_vol / 50.0f);

  // At an airflow of 350 and up (ind 7 or more), the last factor applies without interpolation.
  if (ind >= air_table.length - 1)
    air_vol *= air_table[air_table.length-1];
  else 
  {
    // Interpolates linearly between neighbouring factors; for example, airflow 75 gives ind 1 and
    // factor 1.03 + 0.06*25/50 = 1.06, so 79.5.
    air_vol = 
       air_vol * (air_table[ind] +
                 (air_table[ind+1] - air_table[ind]) * (air_vol - (ind * 50.0f)) / 50.0f);
  }

  float air_mass = air_vol / AIR_DENSITY;

  // Compute fuel mass, g/s = injector size/sec
  float fuel_mass =
       injFlowRateAdj * ((vals[injInd] - 700 - injDeadTime) * 
       0.03125f / vals[mprInd]);

  // When on-time minus 700 and dead time is not positive, the fuel mass is non-positive, so this
  // returns 100 instead of dividing.
  if(fuel_mass <= 0.0) return 100.0f;
  return air_mass / fuel_mass;

}

  public String[] getReqLocs() {
    return reqLocs;
  }

}
