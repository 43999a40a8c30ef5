/*
 * Signals a graph data change as NEW_DATA, DATA_UPDATE or DATA_RESET, and may carry a float array
 * of values.
 */
package graph;

import java.util.EventObject;

public class GraphDataEvent extends EventObject {
    public static final int NEW_DATA = 0;
    public static final int DATA_UPDATE = 1;
    public static final int DATA_RESET = 2;

    /**
     * Null unless setValues is called, since the constructor never sets it.
     */
    float[] values;
    private int id;

    public float[] getValues() {
        return values;
    }

    public void setValues(float[] values) {
        this.values = values;
    }

    public int getID() {
        return id;
    }

    public GraphDataEvent(Object source, int id) {
        super(source);
        this.id = id;
    }
}
