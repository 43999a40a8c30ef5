package data;

/**
 * Converts the raw AEM wideband reading to an air/fuel ratio by linear interpolation between table
 * points.
 */
public class AEMWidebandCalc extends CalcRoutine {

  static final String[] reqLocs = {"AEMWidebandO2Sensor"};
  /**
   * Paired by index with ratio; must stay ascending and the same length, since the search stops at
   * the first larger entry.
   */
  static final float[] volt_table = { .78f, .94f, 1.09f, 1.25f, 1.40f, 1.56f,
                                      1.72f, 1.87f, 2.03f, 2.18f, 2.34f, 2.50f,
                                      2.65f, 2.81f, 2.96f, 3.12f, 3.27f, 3.43f,
                                      3.58f, 3.74f, 3.90f, 4.05f, 4.21f, 4.36f };
  static final float[] ratio = { 9.09f, 9.26f, 9.44f, 9.61f, 9.78f, 9.95f,
                                 10.12f, 10.29f, 10.47f, 10.69f, 10.92f, 11.38f,
                                 11.67f, 11.95f, 12.24f, 12.58f, 12.58f, 12.92f,
                                 13.27f, 13.67f, 14.13f, 14.64f, 15.21f, 15.84f };

int ind;

public void setInfo(TOC toc, DisplayDesc desc)
{
  ind = toc.indexOf("AEMWidebandO2Sensor");

  if(ind == -1)
  {
    System.err.println("AEMWidebandO2Sensor not present!");
    // A missing sensor falls back to column 0, so results then come from whatever that column
    // holds.
    ind = 0;
  }
}

protected void _reset() {}

protected void _reset(float[][] allVals)
{
   reset(allVals);
}

public float next(float[] vals)
{
  // Transform 0-255 into 0-5V System
  float volts = vals[ind] / 51f;

  // The results to return
  float ret_val = 0;

 
  // Find interval in O2 sensor conversion table in which the voltage lies
  // and compute the ratio of air to fuel (AF).
  int table_entries = volt_table.length;
  int table_ndx;
  // Leaves table_ndx at the first entry not below volts, or at table_entries past the last.
  for (table_ndx=0; table_ndx < table_entries; table_ndx++) {
      if (volts == volt_table[table_ndx]) {
         ret_val = ratio[table_ndx];
         break;
      } else if (volts < volt_table[table_ndx]) {
         break;
      }
  }

  // The length test comes first so volt_table is never indexed past its end.
  if ( table_ndx == table_entries || !(volts == volt_table[table_ndx]) ) {  

    // Calculate the look up value for the volts,
    // using interpolation from the table.

    if ( table_ndx == 0 ) {
      // Readings below .78 V clamp to the first ratio.
      ret_val = ratio[0];
    } else if ( table_ndx == table_entries ) {
      // Readings above 4.36 V clamp to the last ratio.
      ret_val = ratio[table_entries-1];
    } else {
      // Raw 51 gives 1.0 V; slope (9.44-9.26)/(1.09-.94)=1.2, so 9.26+0.06*1.2=9.332.
      float slope = (ratio[table_ndx] - ratio[table_ndx-1]) / 
                    (volt_table[table_ndx] - volt_table[table_ndx-1]);
      ret_val = ratio[table_ndx-1] + (volts - volt_table[table_ndx-1]) * slope;
    } 
  }

  return ret_val;
}

public String[] getReqLocs()
{
  return reqLocs;
}

}
