package graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

/**
 * Renders a collection of arrays of floats using FuncDescs.
 */
public class Graph extends JPanel implements GraphDataListener {


    /**
     * The set of colors which descriptor traces are painted with by default.
     */
    static Color[] defaultColors = {Color.red, Color.green, Color.blue, Color.orange,
        Color.magenta, Color.yellow, Color.cyan
    };

    /**
     * The background color of the Graph.
     */
    Color bgColor = Color.black;

    Color markerColor = Color.white;
    BasicStroke singleStroke = new BasicStroke(1f);
    BasicStroke penStroke = singleStroke;

    boolean markerOn = false;
    float markerPos;

    //should consider operating in x pixels
    private float xOff = 0f;
    private float xWidth = 1f;
    /**
     * Number of samples the last paint covered; it is only updated in paintComponent.
     */
    private int xIndWidth = 0;

    /**
     * index of the data array item that represents abscissa values.
     */
    private int xInd;

    /**
     * A descriptor's position in this array picks its trace color.
     */
    private FuncDesc[] funcDescs = new FuncDesc[0];

    private boolean isAdjusting;

    GraphModel model;
    
    /**
     * receiveCount counts NEW_DATA events since the last scroll.
     */
    int receiveCount = 0, updateInterval = 1;

    /**
     * Creates a new Graph that renders data associated with the
     * specified GraphModel
     *
     * @param model  the GraphModel that data is taken from
     */
    public Graph(GraphModel model) {
        super();
        this.model = model;
        model.addGraphDataListener(this);
        setBackground(Color.black);
    }

    public synchronized void setGraphBackground(Color c) {
        bgColor = c;
        // The marker takes the RGB complement of the background, and alpha is dropped. For
        // example, black 0x000000 gives a white 0xFFFFFF marker.
        int compl = (bgColor.getRGB() & 0xFFFFFF) ^ 0xFFFFFF;
        markerColor = new Color(compl);
    }

    public synchronized void setPenWidth(int penWidth) {
        penStroke = new BasicStroke(penWidth);
    }

    public synchronized void paintComponent(Graphics g) {
        // Nothing is drawn while adjusting, not even the background.
        if (isAdjusting) return;

        Dimension D = getSize();

        //wipe clean with bgColor
        g.setColor(bgColor);
        g.fillRect(0, 0, D.width, D.height);

        Vector data = model.getElements();
        // An empty model leaves only the background.
        if (data.size() == 0) return;

        //find floor and ceiling indices of xOff to xOff+xWidth
        int firstInd = getFloorInd(xOff, data, xInd);
        int lastInd = getCeilInd((xOff + xWidth), data, xInd);

        // This is an inclusive count: firstInd 3 and lastInd 7 give 5 samples.
        xIndWidth = lastInd - firstInd + 1;

        int indWidth = xIndWidth;
        if (indWidth > data.size()) indWidth = data.size();
        if (indWidth <= 0) return;

        //should keep number of wider segments and draw in a separate loop

        int[] xPoints = new int[indWidth];
        int[] yPoints = new int[indWidth];
        float[][] dataPoints = new float[indWidth][];

        //fix this crap to use transforms in both dimensions
        float xScaleFac = D.width / xWidth;

        // draw marker line if it is specified and within range
        if (markerOn) {
            if ((markerPos >= xOff) && (markerPos <= (xOff + xWidth))) {
                g.setColor(markerColor);
                g.drawLine((int) ((markerPos - xOff) * xScaleFac), 0, (int) ((markerPos - xOff) * xScaleFac), D.height);
            }
        }

        // fill xPoints with proper values to reflect the xRange
        for (int i = 0, j = firstInd; i < indWidth; i++, j++) {
            dataPoints[i] = (float[]) data.elementAt(j);
            // Samples left of xOff get negative x and are drawn outside the panel.
            xPoints[i] = (int) ((dataPoints[i][xInd] - xOff) * xScaleFac);
        }

        if (g instanceof Graphics2D) {
            if (penStroke != singleStroke) ((Graphics2D) g).setStroke(penStroke);
        }

        for (int i = 0; i < funcDescs.length; i++) {
            FuncDesc gd = funcDescs[i];
            if (gd.displayed) {
                float yRange = gd.max - gd.min;
                // Scales so that gd.min sits at the bottom and gd.max at the top. With height 200
                // and range 0 to 100, a value of 25 lands at y 150.
                float yScaleFac = D.height / yRange;
                int yInd = gd.ind;

                // handles case where data is of irrelavent type
                if (dataPoints[0].length > yInd) {
                    // fill yPoints with proper values to reflect the yRange
                    for (int j = 0; j < indWidth; j++) {
                        yPoints[j] = D.height - (int) ((dataPoints[j][yInd] - gd.min) * yScaleFac);
                    }
                    // The color follows the position in funcDescs, not gd.ind, so reordering the
                    // descriptors changes the colors.
                    g.setColor(defaultColors[i % defaultColors.length]);

                    g.drawPolyline(xPoints, yPoints, xPoints.length);
                }
            }
        }
    }

    /**
     * Sets the descriptors to be rendered.
     */
    public synchronized void setFuncDescs(FuncDesc[] newDescs) {
        funcDescs = newDescs;
        // fireGraphEvent also repaints.
        if (!isAdjusting) fireGraphEvent(GraphEvent.AXIS_UPDATE);
    }


    public synchronized void setGraphPosition(int ind, float ratio) {
        // With fewer than two samples there is no span to position in.
        if (model.getElements().size() < 2) return;
        setGraphPosition(getXVal(ind), ratio);
    }

    public synchronized void setGraphPosition(float xVal, float ratio) {
        // ratio places xVal at that fraction of the window: 0 is the left edge, 1 the right. For
        // xVal 10, width 4 and ratio 0.5, xOff is 8.
        setXOff(xVal - xWidth * ratio);
    }

    public synchronized void setMarker(int ind) {
        setMarker(getXVal(ind));
    }

    public synchronized void setMarker(float x) {
        markerPos = x;
        markerOn = true;
        repaint();
    }

    public void setMarkerOn(boolean on) {
        markerOn = on;
    }

    public float getXVal(int ind) {
        return ((float[]) model.getElements().elementAt(ind))[xInd];
    }

    /**
     * Sets the horizontal axis index.
     */
    public synchronized void setXInd(int ind) {
        xInd = ind;
        if (!isAdjusting) fireGraphEvent(GraphEvent.AXIS_UPDATE);
    }


    /**
     * Returns the horizontal axis index.
     */
    public int getXInd() {
        return xInd;
    }

    /**
     * Sets the horizontal offset value.
     */
    public synchronized void setXOff(float off) {
        int dataSize = model.getElements().size();

        // Keeps the window inside the data, with x taken as ascending. For data from 0 to 10 and
        // width 4, an offset of 9 becomes 6. If the data is narrower than the window, the left
        // edge is pinned to the first sample.
        if (dataSize > 0) {
            if (off < getXVal(0)) {
                off = getXVal(0);
            } else if ((off + xWidth) > getXVal(dataSize - 1)) {
                off = getXVal(dataSize - 1) - xWidth;
                if (off < getXVal(0)) off = getXVal(0);
            }
        }

        xOff = off;
        if (!isAdjusting) fireGraphEvent(GraphEvent.BOUNDS_UPDATE);
    }

    /**
     * Returns the horizontal offset value.
     */
    public float getXOff() {
        return xOff;
    }

    /**
     * Sets the horizontal range.
     */
    public synchronized void setXWidth(float width) {
        xWidth = width;
        // A width change re-centres the window on the marker.
        if (markerOn) setGraphPosition(markerPos, 0.5f);
        if (!isAdjusting) fireGraphEvent(GraphEvent.BOUNDS_UPDATE);
    }

    public float getXWidth() {
        return xWidth;
    }

    public int getXIndWidth() {
        return xIndWidth;
    }

    public static Color[] getColors() {
        return defaultColors;
    }

    /**
     * The EventListenerList that holds listeners to this model.
     */
    EventListenerList listenerList = new EventListenerList();

    /**
     * Adds a GraphListener to the listener list.
     * The listener is notified each time a change to the model occurs.
     *
     * @param l the <code>GraphListener</code> to be added
     */
    public void addGraphListener(GraphListener l) {
        listenerList.add(GraphListener.class, l);
    }


    /**
     * Returns the index preceding the ceiling index of the given value
     * in the specified column, or 0 if the ceiling index is 0.
     */
    public static int getFloorInd(float value, Vector aVec, int valInd) {
        // A ceiling of 0 has no index before it, so 0 is returned.
        int retInd = getCeilInd(value, aVec, valInd);
        return (retInd == 0) ? retInd : retInd - 1;
    }


    /**
     * Returns the index in the <code>Vector</code> of the first object with a value
     * higher than the given value in the specified column, or the last index if none is.
     */
    public static int getCeilInd(float value, Vector aVec, int valInd) {
        int size = aVec.size();
        for (int i = 0; i < size; i++) {
            // This is a linear scan and needs rows sorted ascending by valInd. An empty vector
            // returns -1.
            if (((float[]) aVec.elementAt(i))[valInd] > value) return i;
        }
        return aVec.size() - 1;
    }

    /**
     * Removes a GraphListener from the listener list.
     *
     * @param l the <code>GraphListener</code> to be removed
     * 
     */
    public void removeGraphListener(GraphListener l) {
        listenerList.remove(GraphListener.class, l);
    }

    public void setIsAdjusting(boolean b) {
        isAdjusting = b;
    }

    public void graphDataChanged(GraphDataEvent evt) {
        // A reset hides the marker until it is set again.
        if (evt.getID() == GraphDataEvent.DATA_RESET) markerOn = false;
        if (evt.getID() == GraphDataEvent.NEW_DATA) {
            receiveCount++;
            // Only every updateInterval-th NEW_DATA scrolls and repaints. With interval 5, that is
            // the 5th, 10th, and so on.
            if (receiveCount % updateInterval == 0) {
                receiveCount = 0;
                // Ratio 1 puts the newest sample at the right edge.
                setGraphPosition(model.getElements().size() - 1, 1f);
                repaint();
            }
        } else {
            repaint();
        }
    }

    /**
     * Used as a modulus, so it must be at least 1.
     */
    public void setUpdateInterval(int i) {
        updateInterval = i;
    }
    
    public int getUpdateInterval() {
        return updateInterval;
    }

    protected void fireGraphEvent(int id) {
        fireGraphChanged(new GraphEvent(this, id));
    }

    protected void fireGraphChanged(GraphEvent evt) {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == GraphListener.class) {
                ((GraphListener) listeners[i + 1]).graphChanged(evt);
            }
        }
        // Repaints even when no listener is registered.
        repaint();
    }
}
