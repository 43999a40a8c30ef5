/*
 * Base for per-sample calculations: setInfo resolves input columns, reset optionally stores a
 * table of rows, and next computes one value.
 */
package data;

public abstract class CalcRoutine
{
  float[][] allVals = null;
  public abstract void setInfo(TOC toc, DisplayDesc desc);
  protected abstract void _reset();
  public final void reset()
  {
    allVals = null;
    _reset();
  }
  public final void reset(float[][] allVals)
  {
    this.allVals = allVals;
    _reset();
  }
  public abstract float next(float[] vals);
  /**
   * Only usable after reset(float[][]), because plain reset clears the stored table.
   */
  public float next(int loc) 
  {
    return next(allVals[loc]);
  }
  public abstract String[] getReqLocs();
}
