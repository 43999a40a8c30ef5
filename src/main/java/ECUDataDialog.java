/*
 * Modal dialog for choosing extra values for the ECU to log. The right list shows the sorted base
 * TOC names followed by the sorted extra names, and the left list shows display descriptors,
 * hiding those with a RawCalc routine unless "include raw" is checked. Adding a descriptor appends
 * to the extra set each of its required locations that neither TOC holds yet, while Remove and
 * Reset shrink that set. Each change rebuilds the extra TOC, the right list, validMap and the left
 * list, in that order. ECUDataCommandThread calls initialize, then show, then reads getCloseValue,
 * and on approval calls pushUpdates to hand the extra TOC to Dataset.
 */
import data.Dataset;
import data.DisplayDesc;
import data.RawCalc;
import data.StringSorter;
import data.TOC;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ECUDataDialog extends JDialog implements ItemListener {
    protected TOC baseTOC = null, extraTOC = null;
    protected DisplayDesc[] descs;
    /**
     * sourceMap[k] is the descs index of the k-th non-raw descriptor. For example, raw flags
     * [false, true, false] give sourceMap [0, 2].
     */
    protected int sourceMap[]; // map between list of all descs (including "raw" ones) and list of non-"raw" descs
    /**
     * Indexed by descs index, it is taken from Dataset.getValidDisplayDescs for the combined base
     * and extra TOC and recomputed after every change to the extra set.
     */
    protected boolean validMap[]; // for given source offsets, is the data in the TOC already?
    protected boolean rawMap[]; // is the given desc a "raw" desc?
    ActionListener btnHandler;
    MouseListener mouseHandler;

    protected JButton okBtn, cancelBtn, addBtn, resetBtn, removeBtn;
    protected JCheckBox rawCheckBox;
    /**
     * Each close path sets it: OK, Cancel, or closing the window from its frame.
     */
    protected int returnValue;
    protected JList sourceList, destList;
    protected ListCellRenderer destListRenderer, sourceListRenderer;
    protected DefaultListModel sourceModel, destModel;

    /**
     * Focus is requested before super.show(), which blocks until this modal dialog is hidden.
     */
    public void show() {
        sourceList.requestFocus();
        super.show();
    }

    public void pushUpdates() throws IOException {
        Dataset.getInstance().setExtraTOC(extraTOC);
    }

    /**
     * The base names are sorted before baseTOC is built, so right-list row i below the base count
     * is baseTOC entry i. setExtraNames must come after the base rows are added because it trims
     * destModel at the base count.
     */
    public void initialize() throws Exception {
        Dataset.getInstance().getECUTOC();
        String[] displayed = Dataset.getInstance().getBaseTOC().getValsCopy();
        StringSorter.sort(displayed);
        baseTOC = new TOC(displayed);
        for (int i = 0; i < displayed.length; i++) {
            destModel.addElement(displayed[i]);
        }
        setExtraNames(Dataset.getInstance().getExtraTOC().getValsCopy());

        descs = Dataset.getInstance().getDisplayDescs();
        // newSourceMap is sized for every descriptor. Only the non-raw indices are packed into it,
        // and they are then copied down to an array of exactly newSourceIndex entries.
        int[] newSourceMap = new int[descs.length];
        rawMap = new boolean[descs.length];
        int newSourceIndex = 0;
        for (int i = 0; i < descs.length; i++) {
            if ((descs[i].getCalcRoutine() instanceof RawCalc)) { // raw source
                rawMap[i] = true;
            }
            else { // non raw source
                rawMap[i] = false;
                newSourceMap[newSourceIndex++] = i;
            }
        }
        sourceMap = new int[newSourceIndex];
        System.arraycopy(newSourceMap, 0, sourceMap, 0, newSourceIndex);
        // validMap must be ready before the left list is filled, because its renderer reads
        // validMap for every row.
        updateValidMap();
        populateSourceList();
    }
    private void populateSourceList() {
        // setSize(0) empties the model, and names are then added in descs order. That is the same
        // order sourceMap uses, so getDescInd matches list rows.
        sourceModel.setSize(0);
        for (int i = 0; i < descs.length; i++) {
            if (rawCheckBox.isSelected() || !rawMap[i]) {
                sourceModel.addElement(descs[i].getName());
            }
        }
    }
    /**
     * Sorts names in place and makes them the extra TOC. It then drops the old extra rows from
     * destModel and appends the new ones. removeRange is inclusive, so with 4 base names and 7
     * rows it removes rows 4 to 6. Reset is enabled only while at least one extra name exists.
     */
    private void setExtraNames(String[] names) {
        StringSorter.sort(names);
        extraTOC = new TOC(names);
        if (destModel.size() > baseTOC.getVals().length) {
            destModel.removeRange(baseTOC.getVals().length, destModel.size()-1);
        }
        for (int i = 0; i < names.length; i++) {
            destModel.addElement(names[i]);
        }
        resetBtn.setEnabled(names.length > 0);
    }

    /**
     * Base names come first and extras after them, matching the right list. This combined TOC is
     * what the descriptors are checked against.
     */
    private void updateValidMap() {
        // update validMap
        String[] baseVals = baseTOC.getVals();
        String[] extraVals = extraTOC.getVals();
        String[] combined = new String[baseVals.length + extraVals.length];
        System.arraycopy(baseVals, 0, combined, 0, baseVals.length);
        if (extraVals.length > 0) {
            System.arraycopy(extraVals, 0, combined, baseVals.length, extraVals.length);
        }
        TOC realTOC = new TOC(combined);
        validMap = Dataset.getInstance().getValidDisplayDescs(realTOC);
    }

    /**
     * Toggling "include raw" rebuilds the left list, which also changes how getDescInd maps rows.
     */
    public void itemStateChanged(ItemEvent e) {
        populateSourceList();
    }

    /**
     * With raw included every descriptor is listed, so the row equals the descs index. Otherwise
     * the row is translated through sourceMap.
     */
    protected int getDescInd(int listInd) {
        return rawCheckBox.isSelected() ? listInd : sourceMap[listInd];
    }

    /**
     * Collects the required locations that neither TOC holds yet. newLocs is sized for all of
     * them, but only its first newLocActual slots are filled.
     */
    final void doAdd() {
        int ind = sourceList.getSelectedIndex();
        int descInd = getDescInd(ind);
        int newLocActual = 0;
        String[] reqLocs = descs[descInd].getReqLocs();
        String[] newLocs = new String[reqLocs.length];
        for (int i = 0; i < reqLocs.length; i++) {
            if ((baseTOC.indexOf(reqLocs[i]) == -1) && (extraTOC.indexOf(reqLocs[i]) == -1)) {
                // loc not already being displayed
                newLocs[newLocActual++] = reqLocs[i];
            }
        }
        String[] newExtra = extraTOC.getVals();
        // The extra count after adding must stay under 8. With 5 extras, 2 new locations give 7
        // and are accepted, while 3 give 8 and are refused with a message.
        if ((newLocActual + newExtra.length) < 8) {
            String[] combinedNames = new String[newExtra.length + newLocActual];
            System.arraycopy(newExtra, 0, combinedNames, 0, newExtra.length);
            System.arraycopy(newLocs, 0, combinedNames, newExtra.length, newLocActual);
            setExtraNames(combinedNames);
            updateValidMap();
            populateSourceList();
            // Reselects the row at the same position after the left list was rebuilt.
            sourceList.setSelectedIndex(ind);
        }
        else {
            JOptionPane.showMessageDialog(this, "Adding this element would exceed buffer limit", "FAILED", JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
     * Only right-list rows past the base names can be removed, and the row minus the base count
     * gives the position in the extra TOC. For example, with 4 base names, extras [A, B, C] and
     * row 5 selected, ind is 1 and the new extras are [A, C], built by copying the part before ind
     * and then the part after it.
     */
    final void doRemove() {
        // current extra locations
        String[] selLocs = extraTOC.getVals();
        int ind = destList.getSelectedIndex() - baseTOC.getVals().length;
        if ((ind < 0) || (ind >= selLocs.length)) {
            // selection is not an extra location
            return;
        }
        String[] newLoc;
        if (selLocs.length == 1) {
            newLoc = new String[0];
        }
        else {
            newLoc = new String[selLocs.length - 1];
            if (ind > 0) {
                System.arraycopy(selLocs, 0, newLoc, 0, ind);
            }
            if (ind < selLocs.length - 1) {
                System.arraycopy(selLocs, ind + 1, newLoc, ind, selLocs.length - ind - 1);
            }
        }
        setExtraNames(newLoc);
        updateValidMap();
        populateSourceList();
    }

    /**
     * The buttons set APPROVE or CANCEL. UNDEFINED is set at construction and when the window is
     * closed from its frame.
     */
    protected static final int APPROVE_OPTION = 0,
        UNDEFINED_OPTION = -1,
        CANCEL_OPTION = 2;

    public int getCloseValue() {
        return returnValue;
    }

    public ECUDataDialog(Frame frame) {
        super(frame, "ECU Captured Values Selection", true);
        btnHandler = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object o = e.getSource();
                if (o == okBtn) {
                    returnValue = APPROVE_OPTION;
                    setVisible(false);
                }
                else if (o == cancelBtn) {
                    returnValue = CANCEL_OPTION;
                    setVisible(false);
                }
                else if (o == resetBtn) {
                    setExtraNames(new String[0]);
                    updateValidMap();
                    populateSourceList();
                }
                else if (o == addBtn) {
                    doAdd();
                    // Add is left disabled after an add, even though doAdd reselects a row, until
                    // a later selection event enables it again.
                    addBtn.setEnabled(false);
                }
                else if (o == removeBtn) {
                    doRemove();
                    removeBtn.setEnabled(false);
                }
            }
        };
        mouseHandler = new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                // A double-click calls doAdd or doRemove directly, whatever the enabled state of
                // the matching button.
                if (me.getClickCount() == 2) {
                    Object o = me.getSource();
                    if (o == sourceList) {
                        doAdd();
                    }
                    else if (o == destList) {
                        doRemove();
                    }
                }
            }
        };
        returnValue = UNDEFINED_OPTION;
        sourceModel = new DefaultListModel();
        destModel = new DefaultListModel();

        // panels
        JPanel southPanel = new JPanel();
        okBtn = new JButton("OK");
        cancelBtn = new JButton("Cancel");

        southPanel.add(okBtn);
        southPanel.add(cancelBtn);
        southPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        getContentPane().add(southPanel, BorderLayout.SOUTH);
        JPanel centerPanel = new JPanel(new BorderLayout());
        JPanel labels = new JPanel(new GridLayout(1, 2, 10, 0));
        JLabel toDisplay = new JLabel("To display:");
        toDisplay.setBorder(BorderFactory.createCompoundBorder(
                                BorderFactory.createEtchedBorder(),
                                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        labels.add(toDisplay);
        JLabel toLog = new JLabel("ECU will log:");
        toLog.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createEtchedBorder(),
                            BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        labels.add(toLog);
        centerPanel.add(labels, BorderLayout.NORTH);

        JPanel listPanel = new JPanel(new GridLayout(1, 2, 10, 0));
        sourceList = new JList(sourceModel);
        sourceList.addMouseListener(mouseHandler);
        sourceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The default renderer is kept so the custom renderer only changes the font of the
        // component it returns.
        sourceListRenderer = sourceList.getCellRenderer();
        sourceList.setCellRenderer(
            new ListCellRenderer() {
                Font boldFont = null;
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    Component comp = sourceListRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    // Rows whose descriptor is flagged in validMap are drawn bold. The bold font
                    // is derived from the first such component's font and cached for later rows.
                    if (validMap[getDescInd(index)]) {
                        if (boldFont == null) {
                            Font oldFont = comp.getFont();
                            boldFont = new Font(oldFont.getName(),
                                                oldFont.getStyle() | Font.BOLD,
                                                oldFont.getSize());
                        }
                        comp.setFont(boldFont);
                    }
                    return comp;
                }
            }
            );
        sourceList.addListSelectionListener(
            new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent lse) {
                    // Acts only once the selection settles. Add is enabled when a row is selected,
                    // its descriptor is not flagged in validMap, and fewer than 8 extras are
                    // logged.
                    if (!lse.getValueIsAdjusting()) {
                        int ind = sourceList.getSelectedIndex();
                        boolean newValue = true;
                        if (ind == -1) { // no selection
                            newValue = false;
                        }
                        else {
                            ind = getDescInd(ind);
                            // see if all of the required locations are represented
                            if (validMap[ind]) {
                                newValue = false;
                            }
                            else {
                                // check that fewer than 8 extra values are logged
                                if (extraTOC.getVals().length < 8) {
                                    newValue = true;
                                }
                                else {
                                    newValue = false;
                                }
                            }
                        }
                        if (addBtn.isEnabled() != newValue) {
                            addBtn.setEnabled(newValue);
                        }
                    }
                }
            }
            );
        listPanel.add(new JScrollPane(sourceList));
        destList = new JList(destModel);
        destList.addMouseListener(mouseHandler);
        destList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        destListRenderer = destList.getCellRenderer();
        destList.setCellRenderer(
            new ListCellRenderer() {
                Font boldFont = null;
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    Component comp = destListRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    // Rows past the base names are the extras, drawn bold.
                    if (index >= baseTOC.getVals().length) {
                        if (boldFont == null) {
                            Font oldFont = comp.getFont();
                            boldFont = new Font(oldFont.getName(),
                                                oldFont.getStyle() | Font.BOLD,
                                                oldFont.getSize());
                        }
                        comp.setFont(boldFont);
                    }
                    return comp;
                }
            }
            );
        destList.addListSelectionListener(
            new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent lse) {
                    if (!lse.getValueIsAdjusting()) {
                        int ind = destList.getSelectedIndex();
                        // Remove is enabled only for extra rows. No selection (-1) and base rows
                        // both give false.
                        boolean newValue = (ind >= baseTOC.getVals().length);
                        removeBtn.setEnabled(newValue);
                    }
                }
            }
            );
        listPanel.add(new JScrollPane(destList));
        centerPanel.add(listPanel, BorderLayout.CENTER);
        JPanel adder = new JPanel(new GridLayout(1, 2, 10, 0));
        JPanel addPane = new JPanel(new BorderLayout());
        // add padding around
        addPane.setBorder(BorderFactory.createCompoundBorder(
                              BorderFactory.createEtchedBorder(),
                              BorderFactory.createEmptyBorder(0, 5, 0, 5)));
        addBtn = new JButton("Add");
        addBtn.addActionListener(btnHandler);
        JPanel East = new JPanel();
        East.add(addBtn);
        // Add and Remove start disabled until a selection qualifies for them.
        addBtn.setEnabled(false);
        addPane.add(East, BorderLayout.EAST);
        rawCheckBox = new JCheckBox("include raw");
        // The dialog itself is the item listener, so toggling the box calls itemStateChanged.
        rawCheckBox.addItemListener(this);
        JPanel North = new JPanel();
        North.add(rawCheckBox);
        addPane.add(North, BorderLayout.WEST);
        adder.add(addPane);
        JPanel remPane = new JPanel();
        resetBtn = new JButton("Reset");
        resetBtn.addActionListener(btnHandler);
        removeBtn = new JButton("Remove");
        removeBtn.addActionListener(btnHandler);
        removeBtn.setEnabled(false);
        remPane.add(removeBtn);
        remPane.add(resetBtn);
        remPane.setBorder(BorderFactory.createEtchedBorder());
        adder.add(remPane);
        centerPanel.add(adder, BorderLayout.SOUTH);
        getContentPane().add(centerPanel, BorderLayout.CENTER);
        // pack runs first so that getSize returns the packed size.
        pack();

        // center on parent
        Point parentLocation = frame.getLocation();
        Dimension parentSize = frame.getSize();
        Dimension mySize = getSize();
        // increase height by 25%
        mySize.height = mySize.height * 5 / 4;
        setSize(mySize);
        setLocation(parentLocation.x + (parentSize.width - mySize.width) / 2,
                    parentLocation.y + (parentSize.height - mySize.height) / 2);

        okBtn.addActionListener(btnHandler);
        cancelBtn.addActionListener(btnHandler);
        addWindowListener(
            new WindowAdapter() {
                // Closing from the frame counts as neither approval nor cancel.
                public void windowClosing(WindowEvent we) {
                    returnValue = UNDEFINED_OPTION;
                    setVisible(false);
                }
            }
            );
    }
}
