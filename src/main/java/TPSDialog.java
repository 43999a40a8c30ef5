/*
 * Builds a modal dialog for the TPS offset and scale and three idle switch options. A caller fills
 * it through the setters, then calls show, which blocks until OK, Cancel or a window close hides
 * it. It then reads getCloseValue and the getters. Offset and scale text is checked by range
 * validators attached to each field. stateChanged greys out the offset and scale controls while
 * Adjust TPS is unticked, and the two idle options while Enable IdleSw is unticked. The
 * disable-idle value is held inverted in the Enable IdleSw checkbox.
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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog for the TPS offset/scale and idle switch settings.
 */
public class TPSDialog extends JDialog implements ChangeListener
{
	JCheckBox adjTPSCB = new JCheckBox();
	JCheckBox enableIdleCB = new JCheckBox();
	JCheckBox movingIdleCB = new JCheckBox();
	JCheckBox fakeIdleCB = new JCheckBox();
	// Text fields for TPS
	JTextField tpsOffsetText = new FixedField(4);
	JLabel tpsOffLabel = new JLabel("TPS Offset");
	JTextField tpsScaleText = new FixedField(3);
	JLabel tpsScaleLabel = new JLabel("TPS Scale");
	JLabel tpsScalePLabel = new JLabel("%");
	/**
	 * RangeValidator is given -128..127 for the offset and 0..200 percent for the scale.
	 * getValueInt falls back to the value last passed to setValueInt when the text is not a
	 * number.
	 */
	TextFieldValidator offsetValidator = new RangeValidator(tpsOffsetText, -128, 127);
	TextFieldValidator scaleValidator = new RangeValidator(tpsScaleText, 0, 200);

	/**
	 * OK and Cancel each record which button was pressed in returnValue before hiding the dialog;
	 * hiding is what lets the blocked show call return to the caller.
	 */
	ActionListener btnHandler = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Object source = e.getSource();
					if (source == okBtn)
					{
						returnValue = JOptionPane.OK_OPTION;
						setVisible(false);
						return;
					}
					else if (source == cancelBtn)
					{
						returnValue = JOptionPane.CANCEL_OPTION;
						setVisible(false);
						return;
					}
				}
			};

	JButton okBtn;
	JButton cancelBtn;

	JFrame parentFrame;

	/**
	 * Lays out a three-column grid: Adjust TPS spans row 0, the offset and scale labels sit
	 * right-aligned in column 0 with their fields in column 1, and the percent sign follows the
	 * scale field in column 2. Each constraint is cloned from the previous one, so only the
	 * settings that differ are changed.
	 */
	void addLeftComponents(JPanel jp)
	{
		jp.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5, 3, 5, 3),
				BorderFactory.createCompoundBorder(
						BorderFactory.createEtchedBorder(),
						BorderFactory.createEmptyBorder(10, 10,10,10))));
		// Set up layout stuff
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 3;
		gbc.gridheight = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.BOTH;
		adjTPSCB.setText("Adjust TPS");
		// Only this checkbox and Enable IdleSw call stateChanged, because they are the only ones
		// that gate other controls.
		adjTPSCB.addChangeListener(this);
		jp.add(adjTPSCB, gbc);

		// Controls for selectable ranges
		GridBagConstraints gbc3 = (GridBagConstraints)gbc.clone();
		gbc3.gridy = 1;
		gbc3.gridwidth = 1;
		gbc3.insets = new Insets(3, 0, 0, 5);
		gbc3.anchor = GridBagConstraints.EAST;
		jp.add(tpsOffLabel, gbc3);
		GridBagConstraints gbc4 = (GridBagConstraints)gbc3.clone();
		gbc4.gridy = 2;
		jp.add(tpsScaleLabel, gbc4);

		GridBagConstraints gbc2 = (GridBagConstraints)gbc3.clone();
		gbc2.insets = new Insets(3, 0, 0, 0);
		gbc2.gridx = 1;
		gbc2.gridy = 1;
		tpsOffsetText.setHorizontalAlignment(JTextField.RIGHT);
		// The validator listens for both focus loss and Enter, so an edit is checked whichever way
		// the user leaves the field.
		tpsOffsetText.addFocusListener(offsetValidator);
		tpsOffsetText.addActionListener(offsetValidator);
		jp.add(tpsOffsetText, gbc2);
		GridBagConstraints gbc5 = (GridBagConstraints)gbc2.clone();
		gbc5.gridy = 2;
		tpsScaleText.setHorizontalAlignment(JTextField.RIGHT);
		tpsScaleText.addFocusListener(scaleValidator);
		tpsScaleText.addActionListener(scaleValidator);
		jp.add(tpsScaleText, gbc5);
		GridBagConstraints gbc6 = (GridBagConstraints)gbc5.clone();
		gbc6.gridx = 2;
		gbc6.gridy = 2;
		gbc6.insets = new Insets(3, 5, 0, 0);
		jp.add(tpsScalePLabel, gbc6);
	}
	/**
	 * Stacks the three idle checkboxes in column 0; weighty 1.0 spreads them over the panel's
	 * height.
	 */
	void addRightComponents(JPanel jp)
	{
		jp.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5, 3, 5, 3),
				BorderFactory.createCompoundBorder(
						BorderFactory.createEtchedBorder(),
						BorderFactory.createEmptyBorder(10, 10,10,10))));
		// Set up layout stuff
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 3;
		gbc.gridheight = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.BOTH;

		enableIdleCB.setText("Enable IdleSw");
		enableIdleCB.addChangeListener(this);
		jp.add(enableIdleCB, gbc);
		GridBagConstraints gbc1 = (GridBagConstraints)gbc.clone();
		gbc1.gridy = 1;
		// These two get no change listener, since they are only enabled or disabled and gate
		// nothing themselves.
		movingIdleCB.setText("Disable while moving");
		jp.add(movingIdleCB, gbc1);
		GridBagConstraints gbc2 = (GridBagConstraints)gbc1.clone();
		gbc2.gridy = 2;
		fakeIdleCB.setText("Simulate IdleSw");
		jp.add(fakeIdleCB, gbc2);
	}

	/**
	 * Relabels OK as COPY TO ECU when the ECU reports loaded data. It then calls stateChanged once
	 * so the enabled states match the values set before show.
	 */
	public void show()
	{
		if (Environment.getECU().isLoadedData())
			okBtn.setText("COPY TO ECU");
		else
			okBtn.setText("OK");
		adjTPSCB.requestFocus();
		stateChanged(null);
		super.show();
	}

	public void setAdjustTPS(boolean b)
		{ adjTPSCB.setSelected(b);}
	public void setTPSOffset(int offset)
		{ offsetValidator.setValueInt(offset); }
	public void setTPSScale(int scale)
		{ scaleValidator.setValueInt(scale); }
	/**
	 * The checkbox shows the opposite sense: true unticks Enable IdleSw, and getDisableIdle
	 * inverts it back, so true passed in comes back true.
	 */
	public void setDisableIdle(boolean b)
		{ enableIdleCB.setSelected(!b); }
	public void setMovingIdle(boolean b)
		{ movingIdleCB.setSelected(b); }
	public void setFakeIdle(boolean b)
		{ fakeIdleCB.setSelected(b); }

	public boolean getAdjustTPS()
		{ return adjTPSCB.isSelected();}
	public int getTPSOffset()
		{ return offsetValidator.getValueInt(); }
	public int getTPSScale()
		{ return scaleValidator.getValueInt(); }
	public boolean getDisableIdle()
		{ return !enableIdleCB.isSelected(); }
	public boolean getMovingIdle()
		{ return movingIdleCB.isSelected(); }
	public boolean getFakeIdle()
		{ return fakeIdleCB.isSelected(); }

	/**
	 * Uses only checkbox states and ignores its argument, so the null passed from show works like
	 * a real event.
	 */
	public void stateChanged(ChangeEvent e)
	// Enable/disable based on stuff
	{
		boolean b = adjTPSCB.isSelected();
		tpsOffLabel.setEnabled(b);
		tpsOffsetText.setEnabled(b);
		tpsScaleLabel.setEnabled(b);
		tpsScaleText.setEnabled(b);
		tpsScalePLabel.setEnabled(b);
		// Idle
		b = enableIdleCB.isSelected();
		movingIdleCB.setEnabled(b);
		fakeIdleCB.setEnabled(b);
	}

	/**
	 * Starts as CLOSED_OPTION and is overwritten by the button handler or directly by
	 * TPSDialogWindowListener.
	 */
	protected int returnValue = JOptionPane.CLOSED_OPTION;

	public int getCloseValue()
		{ return returnValue; }

	public TPSDialog(JFrame parentFrame)
	{
		super(parentFrame, "TPS and Idle Switch Control", true);
		this.parentFrame = parentFrame;
		setResizable(false);
		// Set up buttons at the bottom
		getContentPane().setLayout(new BorderLayout());
		JPanel btnPanel = new JPanel();
		okBtn = new JButton("OK");
		cancelBtn = new JButton("Cancel");
		btnPanel.add(okBtn);
		btnPanel.add(cancelBtn);
		getContentPane().add(btnPanel, "South");
		// Left side
		JPanel midPan = new JPanel();
		midPan.setLayout(new GridBagLayout());
		addLeftComponents(midPan);
		getContentPane().add(midPan, "West");
		// Right side
		midPan = new JPanel();
		midPan.setLayout(new GridBagLayout());
		addRightComponents(midPan);
		getContentPane().add(midPan, "East");

		// Set up size
		pack();

		//Center window on parent frame
		Point p = this.parentFrame.getLocation();
		Dimension d = this.parentFrame.getSize();
		Dimension d1 = getSize();

		// Centres on the parent: a parent at x 100 that is 800 wide, with a 300-wide dialog, gives
		// x = 100 + (800 - 300)/2 = 350.
		int x = p.x + (d.width - d1.width)/2;
		int y = p.y + (d.height - d1.height)/2;
		setLocation(x, y);

		// Set up handlers
		okBtn.addActionListener(btnHandler);
		cancelBtn.addActionListener(btnHandler);

		// A title-bar close goes through TPSDialogWindowListener, which records it as cancel.
		addWindowListener(new TPSDialogWindowListener(this));
	}
}
