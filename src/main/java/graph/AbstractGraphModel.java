package graph;

import java.util.Vector;

import javax.swing.event.EventListenerList;

public abstract class AbstractGraphModel implements GraphModel {
    boolean isAdjusting;
    EventListenerList listenerList = new EventListenerList();

    /**
     * Adds a <code>GraphDataListener</code> to the listener list.
     * The listener is notified each time a change to the data model occurs.
     *
     * @param l the <code>GraphDataListener</code> to be added
     */
    public void addGraphDataListener(GraphDataListener l) {
        listenerList.add(GraphDataListener.class, l);
    }

    /**
     * Removes a <code>GraphDataListener</code> from the listener list.
     *
     * @param l the <code>GraphDataListener</code> to be removed
     * @see #addGraphDataListener
     */
    public void removeGraphDataListener(GraphDataListener l) {
        listenerList.remove(GraphDataListener.class, l);
    }

    public void setIsAdjusting(boolean b) {
        isAdjusting = b;
    }

    protected void fireGraphDataEvent(int id) {
        // While adjusting, events are dropped, not queued, and nothing replays them when adjusting
        // ends.
        if (isAdjusting) return;
        else fireGraphDataChanged(new GraphDataEvent(this, id));
    }

    protected void fireGraphDataChanged(GraphDataEvent evt) {
        // Checked again here so that direct callers are also silenced while adjusting.
        if (isAdjusting) return;
        Object[] listeners = listenerList.getListenerList();
        // The list holds (class, listener) pairs, walked from the end, so the last listener added
        // is told first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == GraphDataListener.class) {
                ((GraphDataListener) listeners[i + 1]).graphDataChanged(evt);
            }
        }
    }

    public abstract Vector getElements();
}
