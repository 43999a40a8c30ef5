/*
 * Shows a graph of logged values over time, a three-column table of their readings, and a time
 * slider that picks which block the table shows. Events from the shared Calcset drive it: a
 * descriptor reset rebuilds the graph settings and table rows, received blocks refresh the table,
 * and data resets or capture stops set the slider's range again. Moving the slider, clicking or
 * dragging on the graph, or pressing Ctrl with an arrow key sets the slider value, and the
 * slider's change listener then shows that block and moves the graph marker. The descs,
 * graphDescs, descLabels and nameCheckBoxes arrays share one index per descriptor.
 */
import data.Calcset;
import data.Datablock;
import data.Dataset;
import data.DisplayDesc;
import data.Environment;
import data.Formatter;

import event.CalcsetEvent;
import event.CalcsetListener;

import graph.FuncDesc;
import graph.Graph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GraphPanel extends JPanel implements CalcsetListener, ActionListener {

    /**
     * Descriptors from the Calcset; index i here matches graphDescs[i], descLabels[i] and, when
     * check boxes are in use, nameCheckBoxes[i].
     */
    DisplayDesc[] descs = new DisplayDesc[0];
    FuncDesc[] graphDescs = new FuncDesc[0];
    JLabel[] descLabels = new JLabel[0];
    JCheckBox[] nameCheckBoxes = new JCheckBox[0];
    private Calcset calcset = null;
    private Dataset dataset = null;
    Graph graph;
    /**
     * True from a non-popup press on the graph until its release, so only a drag that began with a
     * press moves the slider.
     */
    boolean mouseDown = false;
    /**
     * One table panel and one layout per column, created in buildSNPanel before any descriptor row
     * is laid out.
     */
    private JPanel[] listPanels = new JPanel[descColCnt];
    private GridBagLayout[] listLayouts = new GridBagLayout[descColCnt];
    ChangeListener sliderListener = new SliderAdapter();
    JSlider timeSlider;
    JLabel timeText;
    /**
     * Set when the slider should have focus; paintComponent repeats the request once and clears
     * the flag.
     */
    boolean timeSliderFocusRequested = false;
    private GraphCalcsetModel graphModel;
    /**
     * Only every updateInterval-th received block updates the table; the value must be at least 1
     * because handleDataReceived takes a modulo by it.
     */
    int updateInterval = 1;
    private int receiveCnt = 0;
    private static final int descColCnt = 3;
    boolean isOnVal = false;

    /**
     * Float.MAX_VALUE marks the width as not yet loaded from Environment.
     */
    float lastXWidth = Float.MAX_VALUE;

    /**
     * Detaches from the Calcset, so events no longer reach this panel until turnOn is called.
     */
    public void turnOff() {
        graphModel.turnOff();
        calcset.removeCalcsetListener(this);
        isOnVal = false;
    }

    public void turnOn() {
        graphModel.turnOn();
        calcset.addCalcsetListener(this);
        // The descriptor reset must come first, because handleDataReset ends up in displayBlock,
        // which reads descs and descLabels.
        handleDESCSReset();  // Calcset could have new DisplayDescs since we were turned off
        handleDataReset();   // Dataset could have new Datablocks since we were turned off
        isOnVal = true;
    }

    public boolean isOn() {
        return isOnVal;
    }

    /**
     * Routes each Calcset event to its handler; any other event ID is ignored.
     */
    public void calcsetChanged(CalcsetEvent event) {
        switch (event.getID()) {
            case CalcsetEvent.DATA_RECEIVED:
                handleDataReceived(event);
                break;
            case CalcsetEvent.DESCS_RESET:
                handleDESCSReset();
                break;
            case CalcsetEvent.DATA_RESET:
                handleDataReset();
                break;
            case CalcsetEvent.DATA_UPDATE:
                handleDataUpdate();
                break;
            case CalcsetEvent.CAPTURE_STOP:
                resetSlider();
                break;
            default:
                break;
        }
    }

    /**
     * Builds one FuncDesc per DisplayDesc, numbered from 1, copying its range, major step,
     * precision and enabled state, then rebuilds the table rows to match.
     */
    private void handleDESCSReset() {
        descs = calcset.getDisplayDescs();
        int descsCnt = descs.length;
        graphDescs = new FuncDesc[descsCnt];
        for (int i = 0; i < descsCnt; i++) {
            graphDescs[i] = new FuncDesc(i + 1);
            graphDescs[i].setMin(descs[i].getMin());
            graphDescs[i].setMax(descs[i].getMax());
            graphDescs[i].setMajor(descs[i].getMajor());
            graphDescs[i].setPrec(descs[i].getPrec());
            graphDescs[i].setDisplayed(descs[i].isEnabled());
        }

        // The graph stays in the adjusting state until a later data update or data reset clears it
        // and repaints.
        graph.setIsAdjusting(true);
        graph.setFuncDescs(graphDescs);
        updateDescsPanel();
    }

    private void handleDataUpdate() {
        // The block list is read only when data exists, because showSelected indexes into it.
        if (calcset.hasData()) {
            showSelected();  // Make sure display is updated.
        }
        graph.setIsAdjusting(false);
        graph.repaint();
    }

    /**
     * The data has been reset.
     */
    private void handleDataReset() {
        // Returns the view to the first block with zero offset and the stored width; on first use
        // that width comes from Environment.
        graph.setXInd(0);
        graph.setXOff(0f);
        graph.setXWidth(getLastXWidth());
        resetSlider();
        graph.setIsAdjusting(false);
        graph.repaint();
    }

    /**
     * We've received a new Datablock.  Update the window as necessary.
     */
    private void handleDataReceived(CalcsetEvent event) {
        // Counts blocks and shows only every updateInterval-th one; with an interval of 3, the
        // first two blocks return here, and the third is shown and restarts the count.
        if ((++receiveCnt % updateInterval) != 0) {
            return;
        }

        receiveCnt = 0;
        displayBlock(event.getDatablock());
    }

    /**
     * Set the slider max value to max index into dataset blocks, position at
     * the start and set the slider enabled state depending on whether or not
     * we have data.
     */
    private void resetSlider() {
        // With no blocks, the listener is removed so that zeroing the slider triggers no display,
        // and the table is blanked instead.
        if (!calcset.hasData()) {
            timeSlider.removeChangeListener(sliderListener);
            timeSlider.setEnabled(false);
            timeSlider.setValue(0);
            timeSlider.setMaximum(0);
            blankDisplay();
        } else {
            // The listener is detached while the maximum changes, then re-attached before
            // setValue(0), so a change of value to 0 shows block 0. A value already at 0 fires no
            // change, so block 0's values are shown here too.
            timeSlider.removeChangeListener(sliderListener);
            Vector datablocks = calcset.getDatablocks();
            // The maximum is the last block index, so 40 blocks give a slider range of 0 to 39.
            timeSlider.setMaximum(datablocks.size() - 1);
            timeSlider.setEnabled(true);
            timeSlider.addChangeListener(sliderListener);
            timeSlider.setValue(0);
            displayBlock((Datablock) datablocks.elementAt(0));
            timeSlider.requestFocus();
            timeSliderFocusRequested = true;
            graph.setGraphPosition(0, 0f);
        }
    }

    public void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
    }

    public int getUpdateInterval() {
        return updateInterval;
    }

    public void setGraphUpdateInterval(int graphUpdateInterval) {
        graph.setUpdateInterval(graphUpdateInterval);
    }

    /**
     * Reads the slider value as a block index, shows that block in the table, places it at the
     * middle of the graph (0.5) and marks it there; at least one block must exist.
     */
    protected void showSelected() {
        int i = timeSlider.getValue();
        Datablock datablock = (Datablock) calcset.getDatablocks().elementAt(i);
        displayBlock(datablock);
        graph.setGraphPosition(i, 0.5f);
        graph.setMarker(i);
    }

    private void blankDisplay() {
        // Empties every value label and resets the time text to zero.
        for (int i = 0; i < descLabels.length; i++) {
            descLabels[i].setText("");
        }

        timeText.setText("0.00");
    }

    /**
     * Descriptor i reads values[i + 1], so values[0] never appears in the table.
     */
    private void displayBlock(Datablock datablock) {
        if (datablock.getType() != 1) {
            return; // Only handle data blocks.
        }

        // It is a data block.
        float[] values = datablock.getValues();
        for (int i = 0; i < descLabels.length; i++) {
            descLabels[i].setText(descs[i].getDisplayString(values[i + 1]));
        }

        // The timestamp is divided by 1,000,000 and shown with two decimals, so 2,500,000 appears
        // as 2.50 beside the secs label.
        timeText.setText(Formatter.format((datablock.getTimestamp() / 1000000f), 2));
        datablock = null;
    }

    /**
     * Copies each check box's state to the matching FuncDesc and repaints; the bounds check skips
     * boxes past the end of graphDescs when the two arrays differ in length.
     */
    public void actionPerformed(ActionEvent evt) {
        if (!Environment.doCheckBoxes()) {
            return;
        }

        for (int i = 0; i < nameCheckBoxes.length; i++) {
            boolean showit = nameCheckBoxes[i].isSelected();
            if (i < graphDescs.length) {
                graphDescs[i].setDisplayed(showit);
            }
        }
        graph.repaint();
    }

    /**
     * Fill the description panels below the graph with the DisplayDescs.
     */
    private final void updateDescsPanel() {
        // Clean up old panels
        for (int col = 0; col < descColCnt; col++) {
            // Each column gets a spacer at row 500 that takes all the vertical weight, so the real
            // rows, which are far fewer, stay packed at the top.
            listPanels[col].removeAll();

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 500;  // Must be larger than any conceivable number of entries.
            c.gridwidth = descColCnt;  // Spans all three columns.
            c.gridheight = GridBagConstraints.REMAINDER;
            c.weightx = 0.0;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.BOTH;
            JPanel spacer = new JPanel();
            listLayouts[col].setConstraints(spacer, c);
            listPanels[col].add(spacer);
        }

        // Labels are reallocated on every rebuild, but check boxes only when they are in use;
        // otherwise nameCheckBoxes keeps its old contents.
        descLabels = new JLabel[descs.length];
        if (Environment.doCheckBoxes()) {
            nameCheckBoxes = new JCheckBox[descs.length];
        }

        Color[] colors = Graph.getColors();
        for (int i = 0; i < descs.length; i++) {
            // Descriptors fill the columns in turn, so descriptor 7 goes to column 1 (7 % 3), row
            // 2 (7 / 3).
            int col = i % descColCnt;
            JPanel panel = listPanels[col];
            GridBagLayout layout = listLayouts[col];

            JLabel name = null;
            JCheckBox nameCheckBox = null;

            DashLine line = new DashLine();
            line.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
            // The line colour cycles through the graph palette, so each row matches its plotted
            // line.
            line.setForeground(colors[i % colors.length]);
            if (Environment.doCheckBoxes()) {
                nameCheckBox = new JCheckBox(descs[i].getName(), true);
                nameCheckBoxes[i] = nameCheckBox;
                // Only enabled descriptors listen for toggles; disabled ones are shown unchecked
                // and greyed out.
                if (descs[i].isEnabled()) {
                    nameCheckBox.addActionListener(this);
                } else {
                    nameCheckBox.setEnabled(false);
                    nameCheckBox.setSelected(false);
                }
            } else {
                name = new JLabel(descs[i].getName());
                name.setForeground(Color.black);
                if (!descs[i].isEnabled()) {
                    name.setEnabled(false);
                }
            }

            JLabel valve = new JLabel("");
            descLabels[i] = valve;

            JLabel units = new JLabel(descs[i].getUnits());
            units.setFont(new Font("Dialog", Font.ITALIC, 12));
            if (!descs[i].isEnabled()) {
                valve.setEnabled(false);
                units.setEnabled(false);
                units.setText("-");
            }

            // Each row uses three cells in its column panel: the name at x 0, the value at x 1,
            // right-aligned and taking the spare width, and the units at x 2.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = i / descColCnt;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.weightx = 0.0;
            c.weighty = 0.0;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.VERTICAL;
            c.insets = new Insets(5, 5, 0, 0);
            JPanel westPanel = new JPanel(new BorderLayout(2, 0));
            westPanel.add("West", line);
            if (Environment.doCheckBoxes()) {
                westPanel.add("East", nameCheckBox);
            } else {
                westPanel.add("East", name);
            }
            layout.setConstraints(westPanel, c);
            panel.add(westPanel);

            c.gridx = 1;
            c.weightx = 1.0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            layout.setConstraints(valve, c);
            panel.add(valve);

            c.gridx = descColCnt - 1;
            c.weightx = 0.0;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.VERTICAL;
            layout.setConstraints(units, c);
            panel.add(units);
        }

        // validate lays out the rebuilt panels before they repaint.
        validate();

        for (int col = 0; col < descColCnt; col++) {
            listPanels[col].repaint();
        }

        if (Environment.doCheckBoxes()) {
            // Set the next focus component to override the default.
            for (int i = 0; i < nameCheckBoxes.length - 1; i++) {
                nameCheckBoxes[i].setNextFocusableComponent(nameCheckBoxes[i + 1]);
            }
            if (nameCheckBoxes.length > 0) {
                nameCheckBoxes[nameCheckBoxes.length - 1].setNextFocusableComponent(timeSlider);
            }
        }

        // Make sure the slider gets the focus.
        timeSlider.requestFocus();
        // The flag makes paintComponent ask for focus again after the next paint.
        timeSliderFocusRequested = true;
    }

    /**
     * Removes the blocks before the one under the slider, e.g. slider at 5 passes 0 and 4; at
     * position 0 nothing precedes the current block, so it returns.
     */
    public void deleteToStart() {
        int index = timeSlider.getValue() - 1;
        if (index < 0) {
            return;
        }

        dataset.removeDatablocks(0, index);
    }

    /**
     * Removes the blocks after the one under the slider by passing the next index and -1, then
     * moves the slider to its maximum.
     */
    public void deleteToEnd() {
        int index = timeSlider.getValue() + 1;
        if (index < 0) {
            return;
        }

        dataset.removeDatablocks(index, -1);
        timeSlider.setValue(timeSlider.getMaximum());
    }

    /**
     * Key action tied to one descriptor name; it asks the Calcset to toggle that descriptor.
     */
    static class QuickKeyAdapter extends AbstractAction {
        String descName;
        private final GraphPanel panel;

        public void actionPerformed(ActionEvent event) {
            panel.toggleDisplayValue(descName);
        }

        void setDescName(String descName) {
            this.descName = descName;
        }

        QuickKeyAdapter(GraphPanel panel) {
            this.panel = panel;
        }
    }

    /**
     * Bind a key on the time slider that toggles the named display value.
     */
    private void registerQuickKey(int keyCode, String descName) {

        // WHEN_FOCUSED bindings fire only while the slider has focus, which is why the other
        // methods keep giving it focus. The name is both the input-map key and the action-map key,
        // so registering the same name again replaces its action.
        QuickKeyAdapter adapter = new QuickKeyAdapter(this);
        adapter.setDescName(descName);

        InputMap im = timeSlider.getInputMap(WHEN_FOCUSED);
        ActionMap am = timeSlider.getActionMap();
        im.put(KeyStroke.getKeyStroke(keyCode, 0), descName);
        am.put(descName, adapter);
    }

    void toggleDisplayValue(String descName) {
        calcset.toggleDisplayDescByName(descName);
    }

    /**
     * The center panel is the Graph Panel for plotting the various selected
     * parameters.  It goes in the center of the BorderLayout.
     */
    private final Component buildCPanel() {
        graphModel = new GraphCalcsetModel();
        graph = new Graph(graphModel);

        graph.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                // Popup triggers are skipped, so a popup-menu gesture does not move the slider.
                if (e.isPopupTrigger()) {
                    return;  // Ignore popup triggers.
                }

                GraphPanel.this.mouseDown = true;
                GraphPanel.this.updateGraphToMousePoint(e.getPoint());
            }

            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    return;  // Ignore popup triggers.
                }

                GraphPanel.this.mouseDown = false;
                GraphPanel.this.updateGraphToMousePoint(e.getPoint());
            }
        });

        graph.addMouseMotionListener(new MouseMotionAdapter() {

            public void mouseDragged(MouseEvent e) {
                // A drag counts only after a press on the graph.
                if (GraphPanel.this.mouseDown) {
                    GraphPanel.this.updateGraphToMousePoint(e.getPoint());
                }
            }
        });

        graph.setGraphBackground(new Color(Environment.getBackgroundRGB()));
        graph.setPenWidth(Environment.getPenWidth());
        return graph;
    }

    /**
     * Maps a mouse x position to a block index: x as a fraction of the panel width, times the
     * visible time width, gives a time from the left edge, and the first visible element whose
     * time past xOffset exceeds it is chosen.
     */
    final void updateGraphToMousePoint(Point p) {
        float xOff = graph.getXOff();
        Dimension size = this.getSize();

        float xWidth = graph.getXWidth();
        float xOffset = graph.getXOff();
        int xInd = graph.getXInd();

        Vector datablocks = this.graphModel.getElements();
        int floorInd = Graph.getFloorInd(xOffset, datablocks, xInd);
        int ceilInd = Graph.getCeilInd(xOffset + xWidth, datablocks, xInd);

        // For example, x 200 on an 800-pixel panel with a width of 10 gives 2.5.
        double dist = (double) ((float) p.x / size.width) * xWidth;  // Time from begin.

        int newIndex = 0;
        boolean newIndexSet = false;
        for (int i = floorInd; i < ceilInd; i++) {
            float[] fs = (float[]) datablocks.elementAt(i);
            float time = fs[0] - xOffset;
            if (time > dist) {
                newIndex = i;
                newIndexSet = true;
                break;
            }
        }
        // If no visible element lies past that time, the ceiling index is used.
        if (!newIndexSet) {
            newIndex = ceilInd;
        }

        // Setting the slider fires its listener, which shows the chosen block.
        timeSlider.setValue(newIndex);
        graph.setGraphPosition(newIndex, 0.5f);
        // Writes back the offset read at entry, so after setGraphPosition the x offset is the same
        // as it was on entry.
        graph.setXOff(xOff);
    }

    /**
     * Build the SOUTH panel.  It is made up of two panels.  The NORTH panel
     * has a grid displaying the data in a tabular form (instead of the multi-
     * colored lines in the main display) and the SOUTH panel has the
     * timeline slider for the main display.
     */
    private final Component buildSPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add("North", buildSNPanel());
        panel.add("South", buildSSPanel());
        return panel;
    }

    private final Component buildSNPanel() {
        // One grid cell per column panel, laid out side by side.
        JPanel panel = new JPanel(new GridLayout(1, descColCnt));

        for (int i = 0; i < descColCnt; i++) {
            listLayouts[i] = new GridBagLayout();
            listPanels[i] = new JPanel(listLayouts[i]);
            listPanels[i].setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(2, 2, 2, 10)));

            panel.add(listPanels[i]);
        }

        return panel;
    }

    private final Component buildSSPanel() {
        GridBagLayout layout = new GridBagLayout();
        JPanel panel = new JPanel(layout);

        Box box = Box.createHorizontalBox();
        timeSlider = new JSlider();
        timeSlider.setValue(0);
        timeSlider.setMaximum(0);
        timeSlider.setEnabled(false);
        {
            // These bindings use WHEN_IN_FOCUSED_WINDOW, so Ctrl+Left and Ctrl+Right work wherever
            // focus is in the window, unlike the quick keys.
            InputMap map = timeSlider.getInputMap(WHEN_IN_FOCUSED_WINDOW);
            ActionMap actions = timeSlider.getActionMap();
            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.CTRL_MASK), "ctrlleft".intern());
            actions.put("ctrlleft".intern(), new AbstractAction() {

                public void actionPerformed(ActionEvent evt) {
                    int where = timeSlider.getValue();
                    if (where > 0) {
                        // Steps back by a tenth of the visible block count, at least 1; with 250
                        // visible blocks and the slider at 10, the step of 25 is clamped to 0.
                        int tenPercent = graph.getXIndWidth() / 10;
                        if (tenPercent < 1) {
                            tenPercent = 1;
                        }
                        where -= tenPercent;
                        if (where < 0) {
                            where = 0;
                        }
                        timeSlider.setValue(where);
                    }

                }
            });

            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.CTRL_MASK), "ctrlright".intern());
            actions.put("ctrlright".intern(), new AbstractAction() {

                public void actionPerformed(ActionEvent evt) {
                    int where = timeSlider.getValue();
                    // Same step forward, clamped to the slider maximum; nothing happens at the
                    // end.
                    if (where < timeSlider.getMaximum()) {
                        int tenPercent = graph.getXIndWidth() / 10;
                        if (tenPercent < 1) {
                            tenPercent = 1;
                        }
                        where += tenPercent;
                        if (where > timeSlider.getMaximum()) {
                            where = timeSlider.getMaximum();
                        }
                        timeSlider.setValue(where);
                    }
                }
            });
        }
        box.add(timeSlider);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(box, c);
        panel.add(box);

        box = Box.createHorizontalBox();
        box.add(Box.createHorizontalStrut(5));

        // Minimum, preferred and maximum widths are all fixed at 75 pixels, so the label keeps its
        // width as the time text changes.
        timeText = new JLabel("", SwingConstants.RIGHT) {

            public Dimension getMinimumSize() {
                return getPreferredSize();
            }

            public Dimension getMaximumSize() {
                return getPreferredSize();
            }

            public Dimension getPreferredSize() {
                Dimension strangeSize = super.getPreferredSize();
                strangeSize.setSize(75, strangeSize.getSize().height);

                return strangeSize;
            }
        };
        box.add(timeText);
        box.add(Box.createHorizontalStrut(5));
        box.add(new JLabel("secs"));
        c.gridx = 1;
        c.weightx = 0.0;
        layout.setConstraints(box, c);
        panel.add(box);

        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(2, 2, 2, 2)));

        return panel;
    }

    /**
     * Repeats a pending slider focus request on the next paint, then clears the flag so the
     * request is made only once.
     */
    public synchronized void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (timeSliderFocusRequested) {
            timeSlider.requestFocus();
        }
        timeSliderFocusRequested = false;
    }

    float getLastXWidth() {
        // Loads the width from Environment on first use and caches it.
        if (lastXWidth == Float.MAX_VALUE) {
            lastXWidth = Environment.getGraphXScale();
        }

        return lastXWidth;
    }

    /**
     * Changes only the graph's width; unlike setLastXWidth, nothing is stored.
     */
    void setDisplayXWidth(float width) {
        graph.setXWidth(width);
    }

    void setLastXWidth(float lastXWidth) {
        // A changed width is stored in Environment and in the cache, and the width is applied to
        // the graph even when it is unchanged.
        if (lastXWidth != this.lastXWidth) {
            Environment.setGraphXScale(lastXWidth);
            this.lastXWidth = lastXWidth;
        }

        graph.setXWidth(lastXWidth);
    }

    /**
     * Attached to the slider only while data exists, as managed by resetSlider.
     */
    class SliderAdapter implements ChangeListener {

        public void stateChanged(ChangeEvent evt) {
            showSelected();
        }
    }

    public GraphPanel() {
        setLayout(new BorderLayout());
        // buildSPanel creates listPanels and timeSlider, which registerQuickKey and later
        // descriptor resets need.
        Component graphPanel = buildCPanel();
        Component sliderPanel = buildSPanel();
        add("Center", graphPanel);
        add("South", sliderPanel);
        registerQuickKey(KeyEvent.VK_O, "FrontO2");
        registerQuickKey(KeyEvent.VK_R, "RPM");
        registerQuickKey(KeyEvent.VK_K, "Knock");
        registerQuickKey(KeyEvent.VK_T, "Timing");
        registerQuickKey(KeyEvent.VK_A, "AirFlow");
        registerQuickKey(KeyEvent.VK_I, "IntTemp");
        registerQuickKey(KeyEvent.VK_C, "CoolTmp");
        registerQuickKey(KeyEvent.VK_S, "Speed");

        // Get a pointer to the calcset.
        calcset = Calcset.getInstance();
        dataset = Dataset.getInstance();

        setGraphUpdateInterval(Environment.getGraphUpdateInt());
        setUpdateInterval(Environment.getTextUpdateInt());
    }
}
