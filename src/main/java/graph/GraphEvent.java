/*
 * Reports a Graph view change: Graph sends BOUNDS_UPDATE for offset or width and AXIS_UPDATE for
 * axis index or descriptors.
 */
package graph;

import java.util.EventObject;

public class GraphEvent extends EventObject {
    public static final int BOUNDS_UPDATE = 0;
    public static final int AXIS_UPDATE = 1;

    private int id;

    public int getID() {
        return id;
    }

    public GraphEvent(Object source, int id) {
        super(source);
        this.id = id;
    }

}
