/*
 * Builds a modal options dialog that a caller fills through the set methods, shows, and reads back
 * through the get methods once it is hidden. The constructor puts an OK/Cancel row at the bottom
 * and a grid in the centre: labelled value fields on the left and a column of switches on the
 * right. It then centres the dialog on its parent. One GridBagConstraints is shared by the layout
 * helpers, and each row is placed by advancing its gridy. The OK, Cancel and window-close handlers
 * set returnValue before hiding the dialog, and getCloseValue reports that value.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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

/** Dialog for the car data, capture options, update rates and port.
 */
public class OptionsDialog extends JDialog {
	/* notes:
		-Properties are accessed with setXXX/getXXX; the texts are handed on as they stand,
		 Environment's getters fall back and clamp.
		
		-How the dialog was closed is returned by: getCloseValue()
	*/
	
	//// PROPERTIES /////////////////
	JCheckBox autoframeCB = new JCheckBox("Autoframe on capture"),
		autoNotesCB = new JCheckBox("Notes on capture"),
		autoECUCacheCB = new JCheckBox("Cache ECU config on capture"),
		blankCB = new JCheckBox("Blank display on capture"),
		autoFilenameCB = new JCheckBox("Automatic filename on capture"),
		fwdCB = new JCheckBox("Front wheel drive");
	
	/**
	 * The numbers are kept as typed text. Nothing here parses or checks them, so a getter can
	 * return an empty or non-numeric string.
	 */
	JTextField injectorText = new JTextField(6),
		deadTimeText = new JTextField(6),
		fuelSGText = new JTextField(6),
		lossText = new JTextField(6),
		massText = new JTextField(6),
		tireWidthText = new JTextField(6),
		tireAspectText = new JTextField(6),
		rimDiamText = new JTextField(6),
		graphUpdateText = new JTextField(6),
		textUpdateText = new JTextField(6);
	
	/**
	 * Empty until setPortList fills it.
	 */
	JComboBox portCombo = new JComboBox();
	
	//// CONTROLS /////////////////
	JButton okBtn, cancelBtn;
	
	/**
	 * Stays -1 until closed. Cancel and the window close both report JOptionPane.CANCEL_OPTION.
	 */
	protected int returnValue = JOptionPane.CLOSED_OPTION;
	
	/**
	 * addRow and addCenterComponents both use this object. Its gridy is the running row counter,
	 * and its anchor and insets carry over to every later add, so it only works in the order
	 * addCenterComponents uses it.
	 */
	GridBagConstraints c = new GridBagConstraints();
	
	// one labelled row of the options panel
	void addRow(JPanel pnl, String label, JComponent field) {
		c.gridx = 0;
		// WEST stays set for the value field as well, and for every later add, including the check
		// boxes.
		c.anchor = GridBagConstraints.WEST;
		pnl.add(new JLabel(label), c);
		c.gridx = 1;
		pnl.add(field, c);
		// Advancing gridy moves the next row down. Without it every row would land in the same
		// grid cell.
		c.gridy++;
	}
	
	/**
	 * Puts eleven labelled rows in columns 0 and 1 (rows 0 to 10), then six check boxes in column
	 * 2 (rows 0 to 5).
	 */
	void addCenterComponents(JPanel pnl) {
		pnl.setBorder( 
				BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(5, 3, 5, 3),
					BorderFactory.createCompoundBorder(
						BorderFactory.createEtchedBorder(),
						BorderFactory.createEmptyBorder(6,10,10,10)
					)
		));
		c.gridy = 0;
		// A top gap of 4 and a right gap of 8 separate rows and columns. The same insets also
		// apply to the check boxes.
		c.insets = new Insets(4, 0, 0, 8);
		
		addRow(pnl, "Injector size (cc)", injectorText);
		addRow(pnl, "Injector dead time", deadTimeText);
		addRow(pnl, "Fuel specific gravity", fuelSGText);
		addRow(pnl, "Drivetrain loss", lossText);
		addRow(pnl, "Vehicle mass", massText);
		addRow(pnl, "Tire width (mm)", tireWidthText);
		addRow(pnl, "Tire aspect (%)", tireAspectText);
		addRow(pnl, "Rim diameter (in)", rimDiamText);
		addRow(pnl, "Graph update (blocks)", graphUpdateText);
		addRow(pnl, "Text update (blocks)", textUpdateText);
		addRow(pnl, "Port", portCombo);
		
		// the switches stand in a column of their own beside the values
		c.gridx = 2;
		// Reset to 0 so the switch column starts level with the first value row instead of below
		// row 10.
		c.gridy = 0;
		JCheckBox[] boxes = { fwdCB, autoframeCB, autoNotesCB, autoECUCacheCB, blankCB, autoFilenameCB };
		for (int i=0; i<boxes.length; i++) {
			pnl.add(boxes[i], c);
			c.gridy++;
		}
	}
	
	// PROPERTY ACCESS FUNCTIONS //////////
	public void setAutoframeOnCapture(boolean b) { autoframeCB.setSelected(b); }
	public boolean getAutoframeOnCapture() { return autoframeCB.isSelected(); }
	public void setAutoNotesOnCapture(boolean b) { autoNotesCB.setSelected(b); }
	public boolean getAutoNotesOnCapture() { return autoNotesCB.isSelected(); }
	public void setAutoECUCache(boolean b) { autoECUCacheCB.setSelected(b); }
	public boolean getAutoECUCache() { return autoECUCacheCB.isSelected(); }
	public void setBlankOnCapture(boolean b) { blankCB.setSelected(b); }
	public boolean getBlankOnCapture() { return blankCB.isSelected(); }
	public void setAutoFilenameOnCapture(boolean b) { autoFilenameCB.setSelected(b); }
	public boolean getAutoFilenameOnCapture() { return autoFilenameCB.isSelected(); }
	public void setFwdCar(boolean b) { fwdCB.setSelected(b); }
	public boolean getFwdCar() { return fwdCB.isSelected(); }
	
	public void setInjectorSize(String s) { injectorText.setText(s); }
	public String getInjectorSize() { return injectorText.getText(); }
	public void setDeadTime(String s) { deadTimeText.setText(s); }
	public String getDeadTime() { return deadTimeText.getText(); }
	public void setFuelSG(String s) { fuelSGText.setText(s); }
	public String getFuelSG() { return fuelSGText.getText(); }
	public void setDrivetrainLoss(String s) { lossText.setText(s); }
	public String getDrivetrainLoss() { return lossText.getText(); }
	public void setVehicleMass(String s) { massText.setText(s); }
	public String getVehicleMass() { return massText.getText(); }
	public void setTireWidth(String s) { tireWidthText.setText(s); }
	public String getTireWidth() { return tireWidthText.getText(); }
	public void setTireAspect(String s) { tireAspectText.setText(s); }
	public String getTireAspect() { return tireAspectText.getText(); }
	public void setRimDiam(String s) { rimDiamText.setText(s); }
	public String getRimDiam() { return rimDiamText.getText(); }
	public void setGraphUpdate(String s) { graphUpdateText.setText(s); }
	public String getGraphUpdate() { return graphUpdateText.getText(); }
	public void setTextUpdate(String s) { textUpdateText.setText(s); }
	public String getTextUpdate() { return textUpdateText.getText(); }
	
	/** Fills the port choice; a null list leaves it empty. The dialog is sized to the names. */
	public void setPortList(Vector names, int defaultIndex) {
		// Cleared first so that a repeated call replaces the list instead of adding to it.
		portCombo.removeAllItems();
		if (names == null)
			return;
		for (int i=0; i<names.size(); i++)
			portCombo.addItem(names.elementAt(i));
		// An index out of range is ignored. The selection stays wherever JComboBox put it when the
		// first item was added.
		if (defaultIndex >= 0 && defaultIndex < names.size())
			portCombo.setSelectedIndex(defaultIndex);
		// Repacked because the combo's preferred width follows its longest name. The centred
		// location set in the constructor is not recomputed.
		pack();
	}
	
	public String getSelectedPort() {
		Object sel = portCombo.getSelectedItem();
		// Null when the list is empty or was never filled.
		return (sel == null) ? null : sel.toString();
	}
	
	public int getCloseValue() {
		return returnValue;
	}
	
	/** Constructs the options dialog.
	 */
	public OptionsDialog(JFrame parentFrame) {
		// Modal, so setVisible(true) blocks the caller until one of the handlers below hides the
		// dialog.
		super(parentFrame, "Options", true);
		
		ActionListener btnHandler = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				Object src = evt.getSource();
				
				// One listener serves both buttons and tells them apart by the event source.
				if (src == okBtn) {
					returnValue = JOptionPane.OK_OPTION;
					setVisible(false);
				}
				else if (src == cancelBtn) {
					returnValue = JOptionPane.CANCEL_OPTION;
					setVisible(false);
				}
			}
		};
		
		setResizable(false);
		getContentPane().setLayout(new BorderLayout());
		
		//
		// buttons
		//
		JPanel pnl = new JPanel();
		okBtn = new JButton("OK");
		cancelBtn = new JButton("Cancel");
		pnl.add(okBtn);
		pnl.add(cancelBtn);
		getContentPane().add(pnl, BorderLayout.SOUTH);
		
		//
		// center components
		//
		pnl = new JPanel();
		pnl.setLayout(new GridBagLayout());
		addCenterComponents(pnl);
		getContentPane().add(pnl, BorderLayout.CENTER);
		
		// center
		pack();
		// parentFrame must not be null here. pack() above gives the dialog its real size, which
		// the centring needs. For example, a 600x400 frame at (100,100) and a 300x200 dialog give
		// a location of (250,200). A dialog larger than its frame ends up left of or above the
		// frame's corner.
		Point pt = parentFrame.getLocation();
		Dimension sz = parentFrame.getSize(),
			dlgSize = getSize();
		setLocation(
			pt.x + (sz.width - dlgSize.width)/2,
			pt.y + (sz.height - dlgSize.height)/2 ) ;
		
		// handle events
		okBtn.addActionListener(btnHandler);
		cancelBtn.addActionListener(btnHandler);
		
		// Closing from the title bar counts as Cancel, so callers only need to test for OK_OPTION.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				returnValue = JOptionPane.CANCEL_OPTION;
				setVisible(false);
			}
		});		
	}
}
