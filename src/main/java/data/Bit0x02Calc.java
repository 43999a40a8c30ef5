/*
 * Returns 1 when bit 0x02 is set in the column named by the descriptor's address name, else 0. For
 * example, 6 gives 1 and 5 gives 0.
 */
package data;

public class Bit0x02Calc extends CalcRoutine
{
  int valInd;

  public void setInfo(TOC toc, DisplayDesc desc)
  {
    valInd = toc.indexOf(desc.getAddrName());

    if(valInd == -1)
    {
      System.err.println(desc.getAddrName() + " not present!");
      valInd = 0;
    }
  }

  protected void _reset() {}

  public float next(float[] vals)
  {
    if(((int)vals[valInd] & 0x02) == 0x02) return 1.0f;
    return 0.0f;
  }

  public String[] getReqLocs()
  {
    return null;
  }
}
