/*
 * Modal dialog that edits two knock-sensor thresholds: an rpm value and a throttle percentage.
 * Callers load values with setRPM and setTPS, call show(), then read getCloseValue and
 * getRPM/getTPS once it returns. Each text field's validator receives both focus and Enter events
 * from that field, and all value reads and writes go through the validators, not the fields. OK,
 * Cancel and the window's close button each store a JOptionPane code in returnValue and hide the
 * dialog, which ends the blocking show() call.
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
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class KnockDialog extends JDialog {
	
	JTextField knockRPMText = new FixedField(4);
	JLabel knockRPMLabel = new JLabel("Activate above");
	JLabel knockRPMUnits = new JLabel("rpm");
	JTextField knockTPSText = new FixedField(3);
	JLabel knockTPSLabel = new JLabel("And TPS above");
	JLabel knockTPSUnits = new JLabel("%");
	
	TextFieldValidator rpmValidator = new RPM32Validator(knockRPMText);
	/**
	 * The TPS field's validator is given the bounds 0 and 100.
	 */
	TextFieldValidator tpsValidator = new RangeValidator(knockTPSText, 0, 100);
	/**
	 * One handler serves both buttons and matches the event source by identity; okBtn and
	 * cancelBtn are still null here but are assigned in the constructor before any click can
	 * arrive.
	 */
	ActionListener btnHandler = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == okBtn) {
				// set return value and hide dialog
				returnValue = JOptionPane.OK_OPTION;
				setVisible(false);
			}
			else if (src == cancelBtn) {
				// set return value and hide dialog
				returnValue = JOptionPane.CANCEL_OPTION;
				setVisible(false);
			}
		}
	};
			
	
	JButton okBtn;
	JButton cancelBtn;
	JFrame parentFrame;
	
	protected int returnValue = JOptionPane.OK_OPTION;


	/**
	 * Builds a grid of three columns (label, field, units) and two rows (rpm in row 0, TPS in row
	 * 1); each constraint is cloned from the previous one so only the changed settings need to be
	 * set.
	 */
	void addComponents(JPanel pan) {
		pan.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5,3,5,3),
				BorderFactory.createCompoundBorder(
						BorderFactory.createEtchedBorder(),
						BorderFactory.createEmptyBorder(10,10,10,10))));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.insets = new Insets(3,0,0,10);
		c.anchor = GridBagConstraints.EAST;
		c.fill = 	GridBagConstraints.NONE;
		pan.add(knockRPMLabel,c);
		GridBagConstraints c2 = (GridBagConstraints)c.clone();
		// labels
		c2.gridy = 1;
		pan.add(knockTPSLabel,c2);
		// edit boxes
		GridBagConstraints c3 = (GridBagConstraints)c2.clone();
		c3.gridx = 1;
		c3.gridy = 0;
		c3.insets = new Insets(3,0,0,0);
		c3.anchor = GridBagConstraints.EAST;
		knockRPMText.setHorizontalAlignment(SwingConstants.RIGHT);
		knockRPMText.addFocusListener(rpmValidator);
		knockRPMText.addActionListener(rpmValidator);
		pan.add(knockRPMText,c3);
		GridBagConstraints c4 = (GridBagConstraints)c3.clone();
		c4.gridy = 1;
		knockTPSText.setHorizontalAlignment(SwingConstants.RIGHT);
		knockTPSText.addFocusListener(tpsValidator);
		knockTPSText.addActionListener(tpsValidator);
		pan.add(knockTPSText,c4);
		// units
		GridBagConstraints c5 = (GridBagConstraints)c4.clone();
		c5.gridx = 2;
		c5.gridy = 0;
		c5.anchor = GridBagConstraints.WEST;
		c5.insets = new Insets(3,5,0,0);
		pan.add(knockRPMUnits,c5);
		GridBagConstraints c6 = (GridBagConstraints)c5.clone();
		c6.gridy = 1;
		// Left inset drops back to zero here, so the "%" label has no gap from its field, unlike
		// the rpm units label.
		c6.insets = new Insets(3,0,0,0);
		pan.add(knockTPSUnits,c6);
	
	}
	
	/**
	 * Displays the dialog.  Updates the text of the OK btn: if the ECU holds loaded data,
	 * the OK btn reads "COPY TO ECU", otherwise "OK".
	 */
	public void show() {
		if (Environment.getECU().isLoadedData()) {
			okBtn.setText("COPY TO ECU");
		}
		else {
			okBtn.setText("OK");
		}
		// The dialog is modal, so this returns only after a button handler or the window listener
		// hides it.
		super.show();
	}
	
	public void setRPM(int val) {
		rpmValidator.setValueInt(val);
	}
	
	public void setTPS(int val) {
		tpsValidator.setValueInt(val);
	}
	
	public int getRPM() {
		return rpmValidator.getValueInt();
	}
	
	public int getTPS() {
		return tpsValidator.getValueInt();
	}
	
	public int getCloseValue() {
		return returnValue;
	}

	
	/**
	 * @param parentFrame The parent JFrame
	 */
	public KnockDialog(JFrame parentFrame) {
		super(parentFrame,"Knock Sensor Control",true);

		// Stays CLOSED_OPTION until the user acts; every exit path then overwrites it.
		returnValue = JOptionPane.CLOSED_OPTION;
		this.parentFrame = parentFrame;
		this.setResizable(false);
				
		this.getContentPane().setLayout(new BorderLayout());

		// button panel
		JPanel sbtnPanel = new JPanel();
		okBtn = new JButton("OK");
		cancelBtn = new JButton("Cancel");
		sbtnPanel.add(okBtn);
		sbtnPanel.add(cancelBtn);
		this.getContentPane().add(sbtnPanel,BorderLayout.SOUTH);
		// add settings panel
		JPanel cpanel = new JPanel();
		cpanel.setLayout(new GridBagLayout());
		addComponents(cpanel);
		this.getContentPane().add(cpanel,BorderLayout.CENTER);
		
		
		
		// pack() must come first so getSize() returns the real dialog size for centering; for
		// example, parent at (100,100) sized 800x600 and dialog 300x150 gives location (350,325).
		this.pack();
		// center dialog over the parent frame
		Point loc = parentFrame.getLocation();
		Dimension parentSize = parentFrame.getSize();
		Dimension mySize = this.getSize();
		this.setLocation(loc.x+(parentSize.width-mySize.width)/2,
				loc.y+(parentSize.height-mySize.height)/2);	
		
		// btn handler
		okBtn.addActionListener(btnHandler);
		cancelBtn.addActionListener(btnHandler);
		// window listener
		this.addWindowListener(new WindowAdapter() {
			// Closing the window is reported the same as pressing Cancel.
			public void windowClosing(WindowEvent e) {
				returnValue = JOptionPane.CANCEL_OPTION;
				setVisible(false);
			}
		});
	}
}
