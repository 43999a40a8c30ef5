/*
 * Modal dialog that edits three numeric dash settings and picks one boost-gauge source. Each text
 * field is paired with a range validator, and the setters and getters go through those validators.
 * The combo box indexes four parallel tables of names, addresses, offsets and scales: setGauge
 * maps a triple to an index, and the getGauge methods map the selected index back. A caller sets
 * the values, calls show, which blocks until a button or the close box hides the dialog, then
 * reads getCloseValue and the getters.
 */
import data.Environment;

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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Dialog used to configure dash MIL code and boost gauge readings.
 */
public class DashDialog extends JDialog {
	/* notes:
		-Properties are accessed with setXXX/getXXX
		
		-How the dialog was closed is returned by: getCloseValue()
	*/
	
	//// PROPERTIES /////////////////
	JTextField knockText = new FixedField(2),
		coolantText = new FixedField(3),
		coolantOffText = new FixedField(2);
		
	/**
	 * The validators are attached to their fields' focus and action events in addCenterComponents,
	 * with bounds 0-13, 200-250 and 0-50 respectively.
	 */
	TextFieldValidator knockValidator = new RangeValidator(knockText, 0, 13),
		coolantValidator = new RangeValidator(coolantText, 200, 250),
		coolantOffValidator = new RangeValidator(coolantOffText, 0, 50);
	
	JComboBox boostCombo = new JComboBox();
	/**
	 * boostComboValues, boostComboAddrs, boostComboOffset and boostComboScale are parallel, so
	 * entry i of each describes combo item i; all four must keep the same length and order.
	 */
	String[] boostComboValues = new String[] { "Stock", "Coolant", "HiCoolant", "Battery",
		"FrontO2", "RearO2", "LTFT", "Knock", "TPS", "Timing", "WOTTiming", "ISCPosition" };
	/**
	 * Some addresses repeat (0x77 twice, 0x81 twice), and those rows differ only in offset and
	 * scale, which is why find compares all three values.
	 */
	int[]	boostComboAddrs = new int[] { 
		0x22, 	// Stock
		0x77, 	// Coolant
		0x77, 	// Hi Coolant
		0x90, 	// Voltage
		0x79, 	// Front O2
		0x7E, 	// Rear O2
		0xB0, 	// LTFT
		0x5D,	// Knock
		0x9A,	// TPS (throttle position)
		0x81,	// Timing
		0x81,	// Timing (WOT)
		0x50, 	// ISC Pos
	};
	int[]	boostComboOffset = new int[] { 
		0x00, 	// Stock
		0x7600, 	// Coolant
		0x8900, 	// Hi Coolant
		0xA000, 	// Voltage
		0x00, 	// Front O2
		0x00, 	// Rear O2
		0x4000, 	// LTFT
		0x00, 	// Knock
		0x00, 	// TPS (throttle position)
		0x8000, 	// Timing
		0x8A00, 	// Timing (WOT)
		0x00, 	// ISC Pos
	};
	int[]	boostComboScale = new int[] { 
		256, 	// Stock
		2176, 	// Coolant
		3517, 	// Hi Coolant
		1024, 	// Voltage
		312, 		// Front O2
		312, 		// Rear O2
		512, 		// LTFT
		1843,		// Knock
		256,		// TPS (throttle position)
		640, 	// Timing
		1632, 	// Timing (WOT)
		512, 	// ISC Pos
	};
	
	
	
	//// CONTROLS /////////////////
	ActionListener btnHandler;
	JButton okBtn, cancelBtn;
	
	
	
	//// COMMUNICATION /////////////////
	JFrame parentFrame;
	/**
	 * Keeps CLOSED_OPTION only until the first close: OK sets OK_OPTION, while Cancel and the
	 * window's close box both set CANCEL_OPTION.
	 */
	protected int returnValue = JOptionPane.CLOSED_OPTION;
	
	
	/**
	 * Builds a three-column grid: labels in column 0, rows 0-3; fields in column 1, rows 0-2,
	 * right-aligned in the column that takes the spare width; unit labels in column 2; and the
	 * combo box in row 3, spanning columns 1 and 2.
	 */
	void addCenterComponents(JPanel pnl) {
		
		//
		// set border
		//
		pnl.setBorder( 
				BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(5, 3, 5, 3),
					BorderFactory.createCompoundBorder(
						BorderFactory.createEtchedBorder(),
						BorderFactory.createEmptyBorder(6,10,10,10)
					)
		));
			
		//
		// labels
		//
		JLabel label = new JLabel("Knock CEL");

		JLabel label2 = new JLabel("Coolant CEL");

		JLabel label3 = new JLabel("Coolant Offset");

		JLabel label4 = new JLabel("Boost Gauge");
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;  c.gridwidth = 1; c.gridheight = 1;
		c.weightx = 0; c.weighty = 0;
		c.insets = new Insets(4, 0, 0, 0);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH;
			
		pnl.add(label, c);

		// Each row clones the previous constraints and bumps gridy, so insets, anchor and fill
		// carry over; c and c2 simply take turns.
		GridBagConstraints c2 = (GridBagConstraints)c.clone();
		c2.gridy++;
		pnl.add(label2, c2);

		c = (GridBagConstraints)c2.clone();
		c.gridy++;
		pnl.add(label3, c);

		c2 = (GridBagConstraints)c.clone();
		c2.gridy++;
		pnl.add(label4, c2);
		
		//
		// fields
		//
		c = (GridBagConstraints)c2.clone();
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		// NONE keeps the fields at their preferred width instead of stretching them across the
		// weighted column.
		c.fill = GridBagConstraints.NONE;

		knockText.setHorizontalAlignment(JTextField.RIGHT);
		knockText.addFocusListener(knockValidator);
		knockText.addActionListener(knockValidator);
		pnl.add(knockText, c);

		c2 = (GridBagConstraints)c.clone();
		c2.gridy ++;
		coolantText.setHorizontalAlignment(JTextField.RIGHT);
		coolantText.addFocusListener(coolantValidator);
		coolantText.addActionListener(coolantValidator);
		pnl.add(coolantText, c2);

		c = (GridBagConstraints)c2.clone();
		c.gridy ++;
		coolantOffText.setHorizontalAlignment(JTextField.RIGHT);
		coolantOffText.addFocusListener(coolantOffValidator);
		coolantOffText.addActionListener(coolantOffValidator);
		pnl.add(coolantOffText, c);
		
		
		//
		//  degree units
		//
		int degSign = 0xB0;
		JLabel label5 = new JLabel("deg");
		JLabel label6 = new JLabel(((char)degSign)+"F");
		JLabel label7 = new JLabel(((char)degSign)+"F");
		
		c2 = (GridBagConstraints)c.clone();
		
		c2.gridx = 2;
		c2.gridy = 0;
		c2.weightx = 0.0;
		c2.anchor = GridBagConstraints.WEST;
		c2.insets = new Insets(5, 5, 0, 0);
		pnl.add(label5, c2);

		c = (GridBagConstraints)c2.clone();
		c.gridy++;
		pnl.add(label6, c);

		c2 = (GridBagConstraints)c.clone();
		c2.gridy ++;
		pnl.add(label7, c2);
		
		
		//
		// boost gauge combo box
		//
		addComboValues(boostCombo, boostComboValues);
		
		// The combo starts from the last unit-label constraints, so it inherits their WEST anchor
		// and insets.
		c = (GridBagConstraints)c2.clone();
		c.gridx = 1;
		c.gridy = 3;
		c.gridwidth = 2;
		pnl.add(boostCombo, c);
	}
	
	// relabel the OK button when the data was loaded from a file
	public void show() {
		// The label is chosen on each show rather than once in the constructor, so it follows the
		// ECU state at the moment the dialog opens.
		if (Environment.getECU().isLoadedData()) {
			okBtn.setText("COPY TO ECU");
		}
		else {
			okBtn.setText("OK");
		}
		
		// The dialog is modal, so this returns only after a button or the close box hides it.
		super.show();
	}
	
	void addComboValues(JComboBox cb, String[] values) {
		// Clearing first means a repeated call does not duplicate items.
		cb.removeAllItems();
		
		for (int i=0; i<values.length; i++)
			cb.addItem(values[i]);
	
	}
	
	// PROPERTY ACCESS FUNCTIONS //////////
	public void setKnockMIL(int value) {
		knockValidator.setValueInt(value);
	}
	
	public void setCoolantMIL(int value) {
		coolantValidator.setValueInt(value);
	}
	
	public void setCoolantOffset(int value) {
		coolantOffValidator.setValueInt(value);
	}
	
	public void setGauge(int addr, int offset, int scale) {
		// A triple that matches no row selects index 0, Stock.
		boostCombo.setSelectedIndex(find(addr, offset, scale));
	}

	/**
	 * Returns the first row whose address, offset and scale all equal the arguments, else 0; for
	 * example, (0x81, 0x8A00, 1632) gives 10, WOTTiming.
	 */
	int find(int addr, int offset, int scale) {
		for (int i=0; i<boostComboAddrs.length; i++) {
			if (boostComboAddrs[i] == addr && boostComboOffset[i] == offset && boostComboScale[i] == scale)
				return i;
		}
		
		return 0;
	}
	
	// accessors //
	public int getKnockMIL() {
		return knockValidator.getValueInt();
	}
	
	public int getCoolantMIL() {
		return coolantValidator.getValueInt();
	}

	public int getCoolantOffset() {
		return coolantOffValidator.getValueInt();
	}
	
	public int getGaugeAddr() {
		// The selected index is used directly as a row of the parallel tables.
		return boostComboAddrs[boostCombo.getSelectedIndex()];
	}
	
	public int getGaugeOffset() {
		return boostComboOffset[boostCombo.getSelectedIndex()];
	}

	public int getGaugeScale() {
		return boostComboScale[boostCombo.getSelectedIndex()];
	}
	
	public int getCloseValue() {
		return returnValue;
	}
	
	
	/** Constructs the dash control dialog.
	 */
	public DashDialog(JFrame parentFrame) {
		super(parentFrame, "Dash Control", true);
		
		// Only the two buttons are registered with this handler; any other source leaves
		// returnValue and visibility unchanged.
		btnHandler = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				Object src = evt.getSource();
				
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
		
		this.parentFrame = parentFrame;
		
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
		// The position is computed once here, after pack, from the parent's current bounds; show
		// does not recenter the dialog.
		Point pt = parentFrame.getLocation();
		Dimension sz = parentFrame.getSize(),
			dlgSize = getSize();
		
		setLocation(
			pt.x + (sz.width - dlgSize.width)/2,
			pt.y + (sz.height - dlgSize.height)/2 ) ;
			
		// handle events
		okBtn.addActionListener(btnHandler);
		cancelBtn.addActionListener(btnHandler);
					
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				// Closing the window counts as Cancel, not CLOSED_OPTION.
				returnValue = JOptionPane.CANCEL_OPTION;
				setVisible(false);
			}
		});		
	}
}
