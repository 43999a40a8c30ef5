import data.Calcset;
import data.Datablock;

import event.CalcsetEvent;
import event.CalcsetListener;

import graph.AbstractGraphModel;
import graph.GraphDataEvent;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class adapts the CalcsetEvents to GraphDataEvents. It maintains a
 * list of all the data points received, which is updated when the current
 * list changes. Note that it's the current list of values that is displayed
 * in the graph, which gets updated if the user selects a different list of
 * datablocks.
 */
class GraphCalcsetModel extends AbstractGraphModel
    implements CalcsetListener {

    /*
     * The elements Vector is filled with the experimental data
     * points.
     */
    private Vector elements = new Vector(4096, 4096);

    /*
     * Keep only one instance of the new data event, since this conversion
     * is called a lot.
     */
    private GraphDataEvent newDataEvent = new GraphDataEvent(this, GraphDataEvent.NEW_DATA);
    
    /* Graph Listener interface */

    /**
     * Called to indicate that the receiver is being displayed.
     * Registers for calcset changes and copies the current data.
     */
    public void turnOn() {

        // The model registers first and then rebuilds from the current datablocks, so the graph
        // starts out matching the calcset.
        Calcset.getInstance().addCalcsetListener(this);
        copyNewData();
    }

    /**
     * Called to indicate that the receiver is being hidden.
     * Unregisters from calcset changes and clears the data.
     */
    public void turnOff() {

        Calcset.getInstance().removeCalcsetListener(this);
        // Clearing the data keeps the Vector's capacity for the next turnOn.
        elements.setSize(0);
    }

    /* CalcsetListener interface */

    public void calcsetChanged(CalcsetEvent e) {

        switch (e.getID()) {
        case CalcsetEvent.DATA_RECEIVED:
            // Only the new datablock's values are appended, with no full copy.
            elements.addElement(e.getDatablock().getValues());
            // The same event object is reused for every new point, so listeners must not hold on
            // to it past the call.
            newDataEvent.setValues(e.getDatablock().getValues());
            fireGraphDataChanged(newDataEvent);
            break;
        // DATA_RESET and DATA_UPDATE both rebuild the whole list and differ only in the graph event
        // they fire.
        case CalcsetEvent.DATA_RESET:
            copyNewData();
            fireGraphDataEvent(GraphDataEvent.DATA_RESET);
            break;
        case CalcsetEvent.DATA_UPDATE:
            copyNewData();
            fireGraphDataEvent(GraphDataEvent.DATA_UPDATE);
            break;
        }
    }

    /**
     * Call this method when the list of datablocks changes. It copies the
     * values from the new list into our list.
     */
    private void copyNewData() {

        // The list is emptied first, so it exactly mirrors the calcset's current datablocks.
        elements.setSize(0);
        for (Enumeration e = Calcset.getInstance().getDatablocks().elements();
                e.hasMoreElements(); ) {

            Datablock db = (Datablock) e.nextElement();
            elements.addElement(db.getValues());
        }
    }

    /* AbstractGraphModel implementation */
    
    /**
     * Gets the Vector containing the data points to be plotted.
     */
    public Vector getElements() {

        // This returns the live Vector. Later additions and clears show up in it.
        return elements;
    }

    public GraphCalcsetModel() {}
}
