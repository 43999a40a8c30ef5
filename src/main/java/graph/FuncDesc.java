package graph;

/**
 * Describes how Graph draws one function: the column of its values in a data row, the range
 * that fills the graph's height, and whether it is drawn at all.
 */
public class FuncDesc {
    public int ind;
    public float min;
    public float max = 1f;
    public float major;
    public int prec;
    public boolean displayed = true;

    public FuncDesc(int ind) {
        this.ind = ind;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public void setMajor(float major) {
        this.major = major;
    }

    public void setPrec(int prec) {
        this.prec = prec;
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }
}
