/*
 * Supplies graph rows, which Graph reads as float arrays, and registers data listeners.
 */
package graph;

import java.util.Vector;

public interface GraphModel {
    Vector getElements();

    void addGraphDataListener(GraphDataListener l);

    void removeGraphDataListener(GraphDataListener l);
}
