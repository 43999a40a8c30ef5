import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/** Dialog used to read/clear Diagnostic Trouble Codes.
 */
public class DTCDialog extends JDialog {
	/* notes:
		-Properties are accessed with set_xxx/get_xxx
		
		-How the dialog was closed is returned by: getCloseValue()
	*/
	
	
	/* cells */
	JLabel[] dtcCells	= new JLabel[3];
	/**
	 * Parallel to dtcCells: row i shows dtcCells[i] beside descCells[i], so both arrays must keep
	 * the same length.
	 */
	JLabel[] descCells	= new JLabel[3];
	/**
	 * Row the next addDTC writes; always kept within 0..length-1.
	 */
	int currIndx = 0;
	
	
	/* controls */
	ActionListener btnHandler;
	JButton okBtn, clearBtn, cancelBtn;
	
	JCheckBox evap_egr_mdp_box = new JCheckBox()
		,cat_o2_box = new JCheckBox()
		,misfire_box = new JCheckBox()
		,fueltrim_box = new JCheckBox()
		,trans_box = new JCheckBox()
		,closedloop_box = new JCheckBox()
		,idle_box = new JCheckBox();
	
	
	/* communications with main */
	JFrame parentFrame;
	/**
	 * Stays -1, the same value as JOptionPane.CLOSED_OPTION, until a button or the window close
	 * sets it. It is not reset between showings.
	 */
	protected int returnValue = JOptionPane.CLOSED_OPTION;
	
	/** Brings up the dialog box.
	*/
	public void show() {
		// Packing on every showing resizes the dialog to fit the current cell texts before it is
		// centered.
		pack();
		
		// center over parent frame
		Point pt = parentFrame.getLocation();
		Dimension sz = parentFrame.getSize(),
			dlgSize = getSize();
		
		// Centers over the parent. For example, a parent at (100,50) sized 800x600 and a 300x200
		// dialog give (350,250). A dialog larger than the parent overlaps the parent's left or top
		// edge.
		setLocation(
			pt.x + (sz.width - dlgSize.width)/2,
			pt.y + (sz.height - dlgSize.height)/2 ) ;
			
		// The dialog is modal, so this blocks until a handler hides it. getCloseValue is
		// meaningful once it returns.
		super.show();
	}
	
	
	// PROPERTY ACCESS FUNCTIONS //////////
	
	/** Adds a DTC code/description to the Diagnostic Trouble Codes list.
	*/
	public void addDTC(String dtc, String desc) {
		// Rows fill in a ring: with three rows, a fourth DTC overwrites the first row, and so on.
		// Call resetCells first to start again at the top.
		dtcCells[currIndx].setText(dtc);
		descCells[currIndx++].setText(desc);
		currIndx = currIndx % dtcCells.length;
	}
	
	/** Clears the Diagnostic Trouble Codes list.
	*/
	public void resetCells() {
		for (int i=0; i<dtcCells.length; i++) {
			// A single space rather than empty text keeps each cell one text line tall, so blank
			// rows don't collapse.
			dtcCells[i].setText(" ");
			descCells[i].setText(" ");
		}
		currIndx = 0;
	}
	
	
	/** Sets whether the 'Evap/EGR/MDP' checkbox is selected.
	*/
	public void set_evap_egr_mdp(boolean isSel) {
		evap_egr_mdp_box.setSelected(isSel);
	}
	
	/** Gets whether the 'Evap/EGR/MDP' checkbox is selected.
	*/
	public boolean get_evap_egr_mdp() {
		return evap_egr_mdp_box.isSelected();
	}
	
	/** Sets whether the 'Cat Efficiency/O2' checkbox is selected.
	*/
	public void set_cat_o2(boolean isSel) {
		cat_o2_box.setSelected(isSel);
	}
	
	/** Gets whether the 'Cat Efficiency/O2' checkbox is selected.
	*/
	public boolean get_cat_o2() {
		return cat_o2_box.isSelected();
	}
	
	/** Sets whether the 'Cylinder misfire' checkbox is selected.
	*/
	public void set_misfire(boolean isSel) {
		misfire_box.setSelected(isSel);
	}
	
	/** Gets whether the 'Cylinder misfire' checkbox is selected.
	*/
	public boolean get_misfire() {
		return misfire_box.isSelected();
	}
	
	/** Sets whether the 'Fuel trim' checkbox is selected.
	*/
	public void set_fueltrim(boolean isSel) {
		fueltrim_box.setSelected(isSel);
	}
	
	/** Gets whether the 'Fuel trim' checkbox is selected.
	*/
	public boolean get_fueltrim() {
		return fueltrim_box.isSelected();
	}
	
	/** Sets whether the 'A/T Transmission' checkbox is selected.
	*/
	public void set_trans(boolean isSel) {
		trans_box.setSelected(isSel);
	}
	
	/** Gets whether the 'A/T Transmission' checkbox is selected.
	*/
	public boolean get_trans() {
		return trans_box.isSelected();
	}
	
	/** Sets whether the 'Closed loop' checkbox is selected.
	*/
	public void set_closedloop(boolean isSel) {
		closedloop_box.setSelected(isSel);
	}
	
	/** Gets whether the 'Closed loop' checkbox is selected.
	*/
	public boolean get_closedloop() {
		return closedloop_box.isSelected();
	}
	
	/** Sets whether the 'Idle control' checkbox is selected.
	*/
	public void set_idle(boolean isSel) {
		idle_box.setSelected(isSel);
	}
	
	/** Gets whether the 'Idle control' checkbox is selected.
	*/
	public boolean get_idle() {
		return idle_box.isSelected();
	}
	
	/** Gets how dialog was closed.
		One of: 
			JOptionPane.OK_OPTION
			JOptionPane.CLOSED_OPTION (cancelled or window closed)
			
			or special value: 
				2 = Clear DTCs
	*/
	public int getCloseValue() {
		return returnValue;
	}
	
	
	
	/** Constructs a Diagnostic Trouble Code dialog.
	*/
	public DTCDialog(JFrame parentFrame) {
		super(parentFrame, "DTCs (Diagnostic Trouble Codes)", true);
		
		btnHandler = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				Object src = evt.getSource();
				
				// Cancel falls to the else branch and is reported like a closed window. The value
				// 2 for clear equals JOptionPane.CANCEL_OPTION, so callers must compare against 2
				// and not read it as cancel.
				if (src == okBtn)
					returnValue = JOptionPane.OK_OPTION;
				else if (src == clearBtn)
					returnValue = JOptionPane.CANCEL_OPTION; // clear DTCs
				else
					returnValue = JOptionPane.CLOSED_OPTION;
					
				setVisible(false);
			}
		};
		
		this.parentFrame = parentFrame;
		
		getContentPane().setLayout(new BorderLayout());
		
		//
		// buttons
		//
		JPanel pnl = new JPanel();
		okBtn = new JButton("OK");
		clearBtn = new JButton("OK/Clear");
		cancelBtn = new JButton("Cancel");
		
		pnl.add(okBtn);
		pnl.add(clearBtn);
		pnl.add(cancelBtn);
		getContentPane().add(pnl, BorderLayout.SOUTH);
		
		//
		// center components
		//
		JPanel dtcPanel = new JPanel();
		dtcPanel.setLayout(new GridBagLayout());
		dtcPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		
		JLabel lbl = new JLabel("DTCs Returned from ECU", JLabel.CENTER);
		lbl.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(), 
			BorderFactory.createEmptyBorder(2,8,2,8)
		));
			
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0; c.gridwidth = 2; c.gridheight = 1;
		c.weightx = 0.0; c.weighty = 0.0;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		dtcPanel.add(lbl, c);
		
		lbl = new JLabel("DTC");
		lbl.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(), 
			BorderFactory.createEmptyBorder(2,8,2,8)
		));
		c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 1; c.gridwidth = 1; c.gridheight = 1;
		// Column weights split extra width 0.2 : 1.0 between the DTC and Description columns. The
		// cell rows below carry weight 0, so these header weights decide.
		c.weightx = .2F; c.weighty = 0.0;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		dtcPanel.add(lbl, c);
		
		lbl = new JLabel("Description");
		lbl.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(), 
			BorderFactory.createEmptyBorder(2,4,2,8)
		));
		c = new GridBagConstraints();
		c.gridx = 1; c.gridy = 1; c.gridwidth = 1; c.gridheight = 1;
		c.weightx = 1.0; c.weighty = 0.0;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		dtcPanel.add(lbl, c);

		for (int i=0; i<dtcCells.length; i++) {
			dtcCells[i] = new JLabel("", JLabel.RIGHT);
			dtcCells[i].setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.black),
				BorderFactory.createEmptyBorder(2,8,2,8)
			));
			dtcCells[i].setOpaque(true);
			dtcCells[i].setBackground(Color.white);
			
			c = new GridBagConstraints();
			// Data rows start at gridy 2, below the title (row 0) and the column headers (row 1).
			c.gridx = 0; c.gridy = i+2; c.gridwidth = 1; c.gridheight = 1;
			c.weightx = 0.0; c.weighty = 0.0;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.BOTH;
			dtcPanel.add(dtcCells[i], c);
			
			descCells[i] = new JLabel();
			descCells[i].setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.black),
				BorderFactory.createEmptyBorder(2,4,2,8)
			));
			descCells[i].setOpaque(true);
			descCells[i].setBackground(Color.white);
			
			// Cloning keeps the DTC cell's row and constraints and moves only to the Description
			// column.
			GridBagConstraints c2 = (GridBagConstraints)c.clone();
			c2.gridx = 1;
			dtcPanel.add(descCells[i], c2);
		}
		
		//
		// DTC Enable checkboxes
		//
		JPanel enablePanel = new JPanel();
		enablePanel.setLayout(new GridBagLayout());
		enablePanel.setBorder(BorderFactory.createEmptyBorder(0,10,10,10));
		
		// initialize
		evap_egr_mdp_box.setText("Evap/EGR/MDP");
		cat_o2_box.setText("Cat Efficiency/O2");
		misfire_box.setText("Cylinder misfire");
		fueltrim_box.setText("Fuel trim");
		trans_box.setText("A/T Transmission");
		closedloop_box.setText("Closed loop");
		idle_box.setText("Idle control");
		
		// title
		lbl = new JLabel("DTC Checks Currently Enabled", JLabel.CENTER);
		lbl.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(), 
			BorderFactory.createEmptyBorder(2,8,2,8)
		));
		
		c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0; c.gridwidth = 2; c.gridheight = 1;
		c.weightx = 0.0; c.weighty = 0.0;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		enablePanel.add(lbl, c);
		
		// column 1
		JPanel pnl2 = new JPanel();
		pnl2.setLayout(new BoxLayout(pnl2, BoxLayout.Y_AXIS) );
		pnl2.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(), 
			BorderFactory.createEmptyBorder(5,5,5,5)));
			
		c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 1; c.gridwidth = 1; c.gridheight = 1;
		c.weightx = 1.0; c.weighty = 0.0;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		enablePanel.add(pnl2, c);
		
		pnl2.add(evap_egr_mdp_box);
		pnl2.add(cat_o2_box);
		pnl2.add(misfire_box);
		pnl2.add(fueltrim_box);
		pnl2.add(Box.createVerticalGlue());
		
		// column 2
		pnl2 = new JPanel();
		pnl2.setLayout(new BoxLayout(pnl2, BoxLayout.Y_AXIS) );
		pnl2.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(), 
			BorderFactory.createEmptyBorder(5,5,5,5)));
			
		c = new GridBagConstraints();
		c.gridx = 1; c.gridy = 1; c.gridwidth = 1; c.gridheight = 1;
		c.weightx = 1.0; c.weighty = 0.0;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		enablePanel.add(pnl2, c);
		
		pnl2.add(trans_box);
		pnl2.add(closedloop_box);
		pnl2.add(idle_box);
		pnl2.add(Box.createVerticalGlue());
		
		//
		// finish
		//
		resetCells();
		getContentPane().add(dtcPanel, BorderLayout.NORTH);
		getContentPane().add(enablePanel, BorderLayout.CENTER);
		
		okBtn.addActionListener(btnHandler);
		clearBtn.addActionListener(btnHandler);
		cancelBtn.addActionListener(btnHandler);
		
		// Closing the window reports the same value as Cancel.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				returnValue = JOptionPane.CLOSED_OPTION;
				setVisible(false);
			}
		});
		
	}
}
