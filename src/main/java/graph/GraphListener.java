/*
 * Graph calls this listener after a bounds or axis change, then repaints.
 */
package graph;

import java.util.EventListener;

public interface GraphListener extends EventListener {
    void graphChanged(GraphEvent event);

}
