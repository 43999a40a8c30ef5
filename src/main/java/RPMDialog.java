/*
 * Modal dialog that edits an ECU's RPM settings. Idle, launch and rev limit are picked from fixed
 * lists. A second group (clutch cut checkbox, shift limit, launch speed and coast FC adjustment)
 * is hidden or shown as one set by setCapability. The constructor builds both panels and centres
 * the dialog over the parent. Callers then load current values with the setters, call show()
 * (which blocks until OK, Cancel or the window closing sets returnValue), and read results back
 * with getCloseValue and the getters.
 */
import data.Environment;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RPMDialog extends JDialog implements ChangeListener {
    /**
     * Choice lists for the combos. addComboValues adds them in array order, so a combo's selected
     * index is also the index into its array here. The setters snap any value to the nearest
     * entry, so unlisted values cannot be chosen.
     */
    int[] idleRPMs   = { 750, 800, 850, 900, 950,
			1000, 1050, 1100, 1150, 1200 };
    int[] launchRPMs = { 2000, 2250, 2500, 2750, 3000,
			 3250, 3500, 3750, 4000, 4250,
			 4500, 4750, 5000, 5250, 5500,
			 5750, 6000, 6250, 6500, 7000, 7500, 8000, 8500 };
    int[] revRPMs    = { 3000, 4000, 7500, 7750, 8000,
			 8250, 8500, 8750, 9000 };
    int[]  shiftRPMs = {		5000, 5250, 5500,
			 5750, 6000, 6250,
			 6500, 6750, 7000 };

    JComboBox idleCombo   = new JComboBox();
    JComboBox launchCombo = new JComboBox();
    JComboBox revCombo    = new JComboBox();
    JCheckBox clutchEnabled = new JCheckBox();
    JComboBox shiftCombo  = new JComboBox();
    JTextField launchSpdText = new FixedField(3);
    int origSpdVal;
    JTextField idleFCOffsetText = new FixedField(3);
    JLabel shiftLabel = new JLabel("Shift limit:");
    JLabel shiftRPMLabel = new JLabel("rpm");
    JLabel idleFCLabel = new JLabel("Coast FC adj:");
    JLabel idleFCRPMLabel = new JLabel("rpm");
    /**
     * Components of the second group, collected while the right panel is built. setCapability
     * hides or shows every entry, and buildDialog also adds the whole right panel.
     */
    Vector v2Components = new Vector();
    /**
     * Set in addRightComponents. The launch speed and coast FC setters and getters go through
     * these, so those methods need buildDialog to have run.
     */
    TextFieldValidator spdValidator;
    TextFieldValidator idleValidator;

    JFrame parentFrame;
    JButton okBtn;
    JButton clearBtn;
    /**
     * Starts as CLOSED_OPTION in the constructor. OK sets OK_OPTION, and Cancel and the window
     * close button set CANCEL_OPTION.
     */
    protected int returnValue;
    
    /**
     * Shared by both buttons. Hiding the dialog ends the blocking modal show(), so the caller can
     * then read getCloseValue.
     */
    ActionListener btnHandler = new ActionListener() {
	    public void actionPerformed(ActionEvent evt){
		Object src = evt.getSource();

		if (src == okBtn) {
		    returnValue = JOptionPane.OK_OPTION;
		    setVisible(false);
		} else if (src == clearBtn) {
		    returnValue = JOptionPane.CANCEL_OPTION;
		    setVisible(false);
		}
	    }
	};

    /**
     * Fills the left panel as a 3x3 grid: labels in column 0, the idle, launch and rev limit
     * combos in column 1, and an rpm unit label in column 2, on rows 0 to 2. Each later constraint
     * is a clone of the previous one with only the changed fields set.
     */
    void addLeftComponents(JPanel panel) {
	GridBagConstraints gbc;
	JLabel label;
	JLabel unitLabel;
	
	panel.setBorder(BorderFactory
			.createCompoundBorder(BorderFactory
					      .createEmptyBorder(5, 3, 5, 3),
					      BorderFactory
					      .createCompoundBorder(BorderFactory
		              .createEtchedBorder(),
		                                    BorderFactory
		              .createEmptyBorder(10, 10, 10, 10))));

	// column 0
	label = new JLabel("Idle:");
	gbc = new GridBagConstraints();
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.gridwidth = 1;
	gbc.gridheight = 1;
	gbc.weightx = 0;
	gbc.weighty = 1;
	// Keeps 5 pixels between each label and the combo to its right.
	gbc.insets = new Insets(0, 0, 0, 5);
	gbc.anchor = GridBagConstraints.CENTER;
	gbc.fill = GridBagConstraints.BOTH;
	panel.add(label, gbc);
	
	label = new JLabel("Launch:");
	gbc = (GridBagConstraints)gbc.clone();
	gbc.gridy = 1;
	panel.add(label, gbc);
	
	label = new JLabel("Rev limit:");
	gbc = (GridBagConstraints)gbc.clone();
	gbc.gridy = 2;
	panel.add(label, gbc);
	
	// The rev limit combo sits in this panel but is filled in addRightComponents, which
	// buildDialog calls right after this method and before pack.
	addComboValues(idleCombo, idleRPMs);
	addComboValues(launchCombo, launchRPMs);
	
	// column 1
	gbc = (GridBagConstraints)gbc.clone();
	gbc.insets = new Insets(0,0,0,0);
	gbc.gridx = 1;
	gbc.gridy = 0;
	panel.add(idleCombo, gbc);

	gbc = (GridBagConstraints)gbc.clone();
	gbc.gridy = 1;
	panel.add(launchCombo, gbc);

	gbc = (GridBagConstraints)gbc.clone();
	gbc.gridy = 2;
	panel.add(revCombo, gbc);
	
	// column 2
	unitLabel = new JLabel("rpm");
	gbc = (GridBagConstraints)gbc.clone();
	gbc.gridx = 2;
	gbc.gridy = 0;
	gbc.insets = new Insets(0, 5, 0, 0);
	panel.add(unitLabel, gbc);
	
	unitLabel = new JLabel("rpm");
	gbc = (GridBagConstraints)gbc.clone();
	gbc.gridy = 1;
	panel.add(unitLabel, gbc);

	unitLabel = new JLabel("rpm");
	gbc = (GridBagConstraints)gbc.clone();
	gbc.gridy = 2;
	panel.add(unitLabel, gbc);
    }

    /**
     * Fills the right panel: the clutch cut checkbox spans three columns in row 0, then shift
     * limit, launch speed and coast FC occupy rows 1 to 3 with their units. Every component placed
     * here is also recorded in v2Components so the group can be hidden together.
     */
    void addRightComponents(JPanel panel) {
	GridBagConstraints gbc;
	JLabel label;
	JLabel unitLabel;
	
	panel.setBorder(BorderFactory
			.createCompoundBorder(BorderFactory
					      .createEmptyBorder(5, 3, 5, 3),
					      BorderFactory
					      .createCompoundBorder(BorderFactory
		              .createEtchedBorder(),
		                                    BorderFactory
		              .createEmptyBorder(10, 10, 10, 10))));
	
	// column 0
	gbc = new GridBagConstraints();
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.gridwidth = 3;
	gbc.gridheight = 1;
	gbc.weightx = 0;
	gbc.weighty = 1;
	gbc.anchor = GridBagConstraints.NORTHWEST;
	gbc.fill = GridBagConstraints.BOTH;

	clutchEnabled.setText("Enable clutch cut");
	// Toggling the checkbox runs stateChanged, which enables or disables the shift limit row.
	clutchEnabled.addChangeListener(this);
	v2Components.addElement(clutchEnabled);
	panel.add(clutchEnabled, gbc);

	label = new JLabel("Launch Spd:");
	v2Components.addElement(label);
	v2Components.addElement(shiftLabel);
	v2Components.addElement(idleFCLabel);
	
	gbc = new GridBagConstraints();
	gbc.gridx = 0;
	gbc.gridy = 1;
	gbc.gridwidth = 1;
	gbc.gridheight = 1;
	gbc.weightx = 0;
	gbc.weighty = 1;
	gbc.insets = new Insets(0, 0, 0, 5);
	gbc.anchor = GridBagConstraints.CENTER;
	gbc.fill = GridBagConstraints.BOTH;
	panel.add(shiftLabel, gbc);
	
	gbc = (GridBagConstraints)gbc.clone();
	gbc.gridy = 2;
	panel.add(label, gbc);

	gbc = (GridBagConstraints)gbc.clone();
	gbc.gridy = 3;
	panel.add(idleFCLabel, gbc);

	addComboValues(revCombo, revRPMs);
	addComboValues(shiftCombo, shiftRPMs);
	v2Components.addElement(shiftCombo);
	v2Components.addElement(launchSpdText);
	v2Components.addElement(idleFCOffsetText);
	launchSpdText.setHorizontalAlignment(JTextField.RIGHT);
	idleFCOffsetText.setHorizontalAlignment(JTextField.RIGHT);
	
	// column 1
	gbc = (GridBagConstraints)gbc.clone();
	gbc.insets = new Insets(0,0,0,0);
	gbc.gridx = 1;
	gbc.gridy = 1;
	panel.add(shiftCombo, gbc);

	gbc = (GridBagConstraints)gbc.clone();
	gbc.gridy = 2;
	gbc.anchor = GridBagConstraints.EAST;
	// The text fields keep their preferred width and sit at the right of the cell instead of
	// stretching like the combos.
	gbc.fill = GridBagConstraints.NONE;
	panel.add(launchSpdText, gbc);
				  
	gbc = (GridBagConstraints)gbc.clone();
	gbc.gridy = 3;
	panel.add(idleFCOffsetText, gbc);
				  
	// Each validator listens to both focus and action events of its field. The getters and setters
	// for these two fields read and write through the validators.
	spdValidator = new SpeedValidator(launchSpdText);
	launchSpdText.addFocusListener(spdValidator);
	launchSpdText.addActionListener(spdValidator);

	// The bounds passed are 0 and 31*32 = 992.
	idleValidator = new RPM32Validator(idleFCOffsetText, 0, 31*32);
	idleFCOffsetText.addFocusListener(idleValidator);
	idleFCOffsetText.addActionListener(idleValidator);

	// column 2
	unitLabel = new JLabel("mph");
	v2Components.addElement(shiftRPMLabel);
	v2Components.addElement(unitLabel);
	v2Components.addElement(idleFCRPMLabel);
	gbc = (GridBagConstraints)gbc.clone();
	gbc.gridx = 2;
	gbc.gridy = 1;
	gbc.insets = new Insets(0, 5, 0 ,0);
	panel.add(shiftRPMLabel, gbc);
	
	gbc = (GridBagConstraints)gbc.clone();
	gbc.gridy = 2;
	panel.add(unitLabel, gbc);

	gbc = (GridBagConstraints)gbc.clone();
	gbc.gridy = 3;
	panel.add(idleFCRPMLabel, gbc);
    }
    
    /**
     * Lays out the content pane with buttons at the south, the left panel west and the right panel
     * east. It must run after parentFrame is set, because the centring reads the parent's location
     * and size.
     */
    private void buildDialog(){
	this.setResizable(false);

	Container c = this.getContentPane();
	JPanel buttonPanel;
	JPanel panel;
	    
	c.setLayout(new BorderLayout());

	buttonPanel = new JPanel();
	okBtn = new JButton("OK");
	clearBtn = new JButton("Cancel");
	buttonPanel.add(okBtn);
	buttonPanel.add(clearBtn);
	c.add(buttonPanel, BorderLayout.SOUTH);

	panel = new JPanel();
	panel.setLayout(new GridBagLayout());
	addLeftComponents(panel);
	c.add(panel, BorderLayout.WEST);
	
	panel = new JPanel();
	panel.setLayout(new GridBagLayout());
	addRightComponents(panel);
	c.add(panel, BorderLayout.EAST);
	v2Components.addElement(panel);
	// pack gives the dialog its real size before that size is used for centring.
	this.pack();

	Point parentLoc = parentFrame.getLocation();
	Dimension parentSize = parentFrame.getSize();
	Dimension mySize = getSize();
	
	// Centres over the parent. For example, a parent at (100, 100) sized 800x600 with a 400x200
	// dialog places it at (300, 300).
	setLocation(parentLoc.x +
		    (parentSize.width - mySize.width) / 2,
		    parentLoc.y +
		    (parentSize.height - mySize.height) / 2);
	
	okBtn.addActionListener(btnHandler);
	clearBtn.addActionListener(btnHandler);

	// Closing the window counts as Cancel rather than leaving CLOSED_OPTION.
	this.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    returnValue = JOptionPane.CANCEL_OPTION;
		    setVisible(false);
		}
	    });
    }

    /**
     * Enables the shift limit combo and its two labels only while clutch cut is checked. The event
     * is unused, so show() can pass null to sync the state.
     */
    public void stateChanged(ChangeEvent e) {
	boolean val = clutchEnabled.isSelected();
	shiftCombo.setEnabled(val);
	shiftLabel.setEnabled(val);
	shiftRPMLabel.setEnabled(val);
    }

    /**
     * Clears the box first, so a second call replaces the entries rather than appending to them.
     */
    void addComboValues(JComboBox box, int[] values) {
	box.removeAllItems();

	for (int i = 0; i < values.length; i++) {
	    box.addItem(Integer.toString(values[i]));
	}
    }

    /**
     * The OK button reads COPY TO ECU when the ECU reports loaded data. Because the dialog is
     * modal, super.show() blocks until a button or the close handler hides it.
     */
    public void show() {
	if (Environment.getECU().isLoadedData())
	    okBtn.setText("COPY TO ECU");
	else
	    okBtn.setText("OK");


	idleCombo.requestFocus();
	// Brings the shift row's enabled state in line with a checkbox value set through
	// setClutchEnabled.
	stateChanged(null);
	super.show();
    }

    /**
     * Returns the index of the entry nearest val. A tie keeps the earlier entry because the
     * comparison is strict: for idle 875, both 850 and 900 are 25 away, so index 2 (850) wins. An
     * empty array yields 0.
     */
    int findClosest(int[] values, int val) {
	int min = Integer.MAX_VALUE;
	int index = 0;
	
	for (int i = 0; i < values.length; i++) {
	    int diff = Math.abs(values[i] - val);
	    
	    if (diff < min) {
		min = diff;
		index = i;
	    }
	}

	return index;
    }

    /**
     * With read capability 8 (second argument true), the whole second group is hidden. Otherwise,
     * with capability 128 (argument false), it is shown. If neither holds, visibility stays as it
     * was. pack re-fits the dialog to the visible components.
     */
    public void setCapability() {
	if (Environment.getECU().hasReadCapability(8,
						   true)) {
	    for (Enumeration e = v2Components.elements();
		 e.hasMoreElements(); ) {
		((JComponent)e.nextElement()).show(false);
	    }
	    pack();
	} else if (Environment.getECU().hasReadCapability(128,
							  false)) {
	    for (Enumeration e = v2Components.elements();
		 e.hasMoreElements(); ) {
		((JComponent)e.nextElement()).show(true);
	    }
	    pack();
	}
    }

    /**
     * Selects the idle entry nearest rpm; for example, 1020 picks 1000.
     */
    public void setIdleRPM(int rpm) {
	idleCombo.setSelectedIndex(findClosest(idleRPMs, rpm));
    }

    public void setLaunchRPM(int rpm) {
	launchCombo.setSelectedIndex(findClosest(launchRPMs, rpm));
    }

    public void setRevRPM(int rpm) {
	revCombo.setSelectedIndex(findClosest(revRPMs, rpm));
    }

    public void setClutchEnabled(boolean val) {
	clutchEnabled.setSelected(val);
    }

    public void setShiftRPM(int rpm) {
	shiftCombo.setSelectedIndex(findClosest(shiftRPMs, rpm));
    }

    public void setLaunchSpeed(int speed) {
	spdValidator.setValueInt(speed);
    }

    public void setIdleFCOffset(int offset) {
	idleValidator.setValueInt(offset);
    }

    public int getIdleRPM() {
	return idleRPMs[idleCombo.getSelectedIndex()];
    }

    public int getLaunchRPM() {
	return launchRPMs[launchCombo.getSelectedIndex()];
    }

    public int getRevRPM() {
	return revRPMs[revCombo.getSelectedIndex()];
    }

    public boolean getClutchEnabled() {
	return clutchEnabled.isSelected();
    }

    public int getShiftRPM() {
	return shiftRPMs[shiftCombo.getSelectedIndex()];
    }

    public int getLaunchSpeed() {
	return spdValidator.getValueInt();
    }

    public int getIdleFCOffset() {
	return idleValidator.getValueInt();
    }

    public int getCloseValue() {
	return returnValue;
    }
    
    /**
     * Modal dialog whose whole UI is built once here. Later uses only change values through the
     * setters.
     */
    public RPMDialog(JFrame parent) {
	super(parent, "RPM limits and values", true);
	
	returnValue = JOptionPane.CLOSED_OPTION;
	parentFrame = parent;
	buildDialog();
    }
}
