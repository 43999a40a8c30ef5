/*
 * Lays out two titled, scrollable lists side by side with a vertical strip of caller-supplied
 * components between them, on a three-column GridBagLayout. Row 0 holds the two title labels in
 * columns 0 and 2, and row 1 holds the left list, the button strip and the right list. The list
 * contents live in two DefaultListModels that callers reach through the getters, while
 * addButtonComponent fills the middle strip. Both lists and the strip exist as soon as the
 * constructor returns.
 */
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Generic panel for displaying two lists with an
 * optional component (or components) located between them.
 */
public class DoubleListPanel extends JPanel { // 2 lists with a panel containing options in between
    /**
     * Middle grid column. Its Y-axis BoxLayout stacks the added components top to bottom in the
     * order they are added.
     */
    protected JPanel btnPanel;
    protected JList leftList, rightList;
    /**
     * Field initializers run before the constructor body, so both models already exist when the
     * lists are built around them.
     */
    protected DefaultListModel leftListModel = new DefaultListModel(), rightListModel = new DefaultListModel();

    public void addButtonComponent(Component c) {
        btnPanel.add(c);
    }

    public JList getLeftList() {
        return leftList;
    }
    public JList getRightList() {
        return rightList;
    }
    public DefaultListModel getLeftListModel() {
        return leftListModel;
    }
    public DefaultListModel getRightListModel() {
        return rightListModel;
    }

    public DoubleListPanel(String leftTitle, String rightTitle) {
        // layout
        GridBagLayout gbL = new GridBagLayout();
        // GridBagLayout.setConstraints stores a copy of the constraints, which is why the same gbC
        // can be changed and reused for the next component.
        setLayout(gbL);
        // left label
        JLabel leftLabel = new JLabel(leftTitle);
        // add padding around title
        leftLabel.setBorder(BorderFactory.createCompoundBorder(
                                BorderFactory.createEtchedBorder(),
                                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // constraints
        GridBagConstraints gbC = new GridBagConstraints();
        gbC.gridx = 0;
        gbC.gridy = 0;
        gbC.gridwidth = 1;
        gbC.gridheight = 1;
        // The two list columns have weightx 1 and the middle column has 0, so extra width is split
        // evenly between the lists.
        gbC.weightx = 1;
        gbC.weighty = 0;
        gbC.anchor = GridBagConstraints.WEST;
        gbC.fill = GridBagConstraints.HORIZONTAL;
        gbL.setConstraints(leftLabel, gbC);
        add(leftLabel);
        // left list
        leftList = new JList(leftListModel);
        JScrollPane scroller = new JScrollPane(leftList);
        gbC.gridy = 1;
        // Only row 1 has weighty 1, so the lists take all extra height and the title row keeps its
        // preferred height.
        gbC.weighty = 1;
        gbC.anchor = GridBagConstraints.CENTER;
        gbC.fill = GridBagConstraints.BOTH;
        gbL.setConstraints(scroller, gbC);
        add(scroller);
        // middle panel
        btnPanel = new JPanel();
        btnPanel.setLayout(new BoxLayout(btnPanel, BoxLayout.Y_AXIS));
        btnPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        gbC.gridx = 1;
        gbC.gridy = 1;
        gbC.weightx = 0;
        gbC.weighty = 1;
        gbC.anchor = GridBagConstraints.CENTER;
        // Filling only horizontally keeps the strip at its preferred height, centred vertically
        // beside the lists.
        gbC.fill = GridBagConstraints.HORIZONTAL;
        gbL.setConstraints(btnPanel, gbC);
        add(btnPanel);
        // right label
        JLabel rightLabel = new JLabel(rightTitle);
        // add padding around title
        rightLabel.setBorder(BorderFactory.createCompoundBorder(
                                 BorderFactory.createEtchedBorder(),
                                 BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // constraints
        gbC = new GridBagConstraints();
        gbC.gridx = 2;
        gbC.gridy = 0;
        gbC.weightx = 1;
        gbC.weighty = 0;
        gbC.anchor = GridBagConstraints.WEST;
        gbC.fill = GridBagConstraints.HORIZONTAL;
        gbL.setConstraints(rightLabel, gbC);
        add(rightLabel);
        // right list
        rightList = new JList(rightListModel);
        JScrollPane scroller2 = new JScrollPane(rightList);
        gbC.gridy = 1;
        gbC.weighty = 1;
        gbC.anchor = GridBagConstraints.CENTER;
        gbC.fill = GridBagConstraints.BOTH;
        gbL.setConstraints(scroller2, gbC);
        add(scroller2);
    }
}
