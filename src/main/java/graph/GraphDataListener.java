/*
 * Receives GraphDataEvent notices; AbstractGraphModel calls them in reverse order of registration.
 */
package graph;

import java.util.EventListener;

public interface GraphDataListener extends EventListener {
    void graphDataChanged(GraphDataEvent event);
}
