/*
 * Builds a modal dialog for editing antilag settings: two checkboxes plus RPM, timing and fuel
 * text fields, each field read and written only through its validator. show sets the OK button
 * caption from whether the ECU holds loaded data, syncs field enabling with the antilag checkbox,
 * and blocks until OK, Cancel or the window close hides the dialog. The button and window handlers
 * record which one was used in returnValue, which callers read through getCloseValue after show
 * returns. Unchecking antilag disables the three value rows and the clutch checkbox.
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
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ALSDialog extends JDialog implements ChangeListener {
    JCheckBox enableALSCB = new JCheckBox();
    JCheckBox enableClutchCB = new JCheckBox();
    JTextField alsRPMText = new FixedField(4);
    JLabel alsRPMLabel = new JLabel( "Activate ALS at" );
    JLabel alsRPMUnits = new JLabel( "rpm" );
    JTextField alsTimingText = new FixedField(3);
    JLabel alsTimingLabel = new JLabel( "Fix timing at" );
    JLabel alsTimingUnits = new JLabel( "\u00baATDC" );
    JTextField alsFuelText = new FixedField(2);
    JLabel alsFuelLabel = new JLabel( "Enrich fuel by" );
    JLabel alsFuelUnits = new JLabel( "%" );
    /**
     * The setters and getters below pass through these validators rather than the text fields; the
     * fuel and timing validators are built with the bounds 0 to 50 and -10 to 20.
     */
    TextFieldValidator rpmValidator = new RPM32Validator( alsRPMText );
    TextFieldValidator fuelValidator = new RangeValidator( alsFuelText, 0, 50 );
    TextFieldValidator timingValidator = new RangeValidator( alsTimingText, -10, 20 );

    /**
     * Shared by both buttons; it tells them apart by event source and hides the dialog, which lets
     * the modal show call return.
     */
    ActionListener btnHandler = new ActionListener() {
        public void actionPerformed( ActionEvent ev ) {
            Object source = ev.getSource();
            if (source == okBtn) {
                returnValue = JOptionPane.OK_OPTION;
                setVisible( false );
            } else if (source == cancelBtn) {
                returnValue = JOptionPane.CANCEL_OPTION;
                setVisible( false );
            }
        }
    };
    
    
    JButton okBtn, cancelBtn;
    JFrame parentFrame;
	/**
	 * Stays CLOSED_OPTION until a button or the window close sets it.
	 */
	protected int returnValue = JOptionPane.CLOSED_OPTION;


    /**
     * Lays the panel out as a three column grid: both checkboxes span all columns in rows 0 and 1,
     * and rows 2 to 4 hold a right-aligned label, a right-justified text field and a left-aligned
     * unit for RPM, timing and fuel.
     */
    void addComponents( JPanel panel ) {
        // use a compound border so we get the line and have some extra space around it
        panel.setBorder( 
            BorderFactory.createCompoundBorder(
	            BorderFactory.createEmptyBorder( 5, 3, 5, 3 ),
                BorderFactory.createCompoundBorder(
	                BorderFactory.createEtchedBorder(),
	                BorderFactory.createEmptyBorder( 10, 10, 10, 10 )
                )
            )
        );
    
        GridBagConstraints gbc = new GridBagConstraints();
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 3;
        gbc.gridheight = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;
        
        enableALSCB.setText( "Enable Antilag" );
        enableALSCB.addChangeListener( this );
        panel.add( enableALSCB, gbc );
        
        // Each constraint is cloned from the previous one, so it inherits every setting and only
        // the changed ones are written.
        gbc = (GridBagConstraints)gbc.clone();
        gbc.gridy = 1;
        enableClutchCB.setText( "Enable clutch control" );
        panel.add( enableClutchCB, gbc );
        
        // From here the rows stop spanning and stop filling, so labels keep their natural size
        // against the field column.
        gbc = (GridBagConstraints)gbc.clone();
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 1;
        gbc.insets = new Insets( 3, 0, 0, 10 ); // 10 on right
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        panel.add( alsRPMLabel, gbc );
        
        gbc = (GridBagConstraints)gbc.clone();
        gbc.gridy = 3;
        panel.add( alsTimingLabel, gbc );
        
        gbc = (GridBagConstraints)gbc.clone();
        gbc.gridy = 4;
        panel.add( alsFuelLabel, gbc );
        
        gbc = (GridBagConstraints)gbc.clone();
        gbc.gridx = 1;
        gbc.gridy = 2;
	    gbc.insets = new Insets( 3, 0, 0, 0 );
        gbc.anchor = GridBagConstraints.EAST;
        alsRPMText.setHorizontalAlignment( SwingConstants.RIGHT );
        // Each text field gets its validator as both focus and action listener, so the validator
        // receives an event on focus changes and when Enter is pressed.
        alsRPMText.addFocusListener( rpmValidator );
        alsRPMText.addActionListener( rpmValidator );
        panel.add( alsRPMText, gbc );
        
        gbc = (GridBagConstraints)gbc.clone();
        gbc.gridy = 3;
        alsTimingText.setHorizontalAlignment( SwingConstants.RIGHT );
        alsTimingText.addFocusListener( timingValidator );
        alsTimingText.addActionListener( timingValidator );
        panel.add( alsTimingText, gbc );
        
        gbc = (GridBagConstraints)gbc.clone();
        gbc.gridy = 4;
        alsFuelText.setHorizontalAlignment( SwingConstants.RIGHT );
        alsFuelText.addFocusListener( fuelValidator );
        alsFuelText.addActionListener( fuelValidator );
        panel.add( alsFuelText, gbc );
        
        gbc = (GridBagConstraints)gbc.clone();
        gbc.gridx = 2;
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets( 3, 5, 0, 0 );
        panel.add( alsRPMUnits, gbc );
        
        gbc = (GridBagConstraints)gbc.clone();
        gbc.gridy = 3;
		gbc.insets = new Insets( 3, 0, 0, 0 );
        panel.add( alsTimingUnits, gbc );
        
        gbc = (GridBagConstraints)gbc.clone();
        gbc.gridy = 4;
		gbc.insets = new Insets( 3, 5, 0, 0 );
        panel.add( alsFuelUnits, gbc );
    }
    
    
    /**
     * Overrides the modal show; it returns only after the dialog is hidden.
     */
    public void show() {
        if (Environment.getECU().isLoadedData()) {
            // The caption depends on the ECU's isLoadedData state; the button still closes the
            // dialog with OK_OPTION either way.
            okBtn.setText( "COPY TO ECU" );
        } else {
            okBtn.setText( "OK" );
        }
        // reset the focus to the first component
        enableALSCB.requestFocus();
        // Calls the listener directly so the rows' enabled state matches the checkbox set by
        // setALSEnable before the dialog appears.
        stateChanged( null );
        super.show();
    }


    public void setRPM( int value ) {
        // Writes through the validator instead of setting the text directly; getRPM reads back
        // through the same object.
        rpmValidator.setValueInt( value );
    }
    

    public void setTiming( int value ) {
        timingValidator.setValueInt( value );
    }
    

    public void setFuel( int value ) {
        fuelValidator.setValueInt( value );
    }
    

    public void setALSEnable( boolean state ) {
        enableALSCB.setSelected( state );
    }
    

    public void setClutchEnable( boolean state ) {
        enableClutchCB.setSelected( state );
    }
    

    public int getRPM() {
        return rpmValidator.getValueInt();
    }
    

    public int getTiming() {
        return timingValidator.getValueInt();
    }
    

    public int getFuel() {
        return fuelValidator.getValueInt();
    }
    

    public boolean getALSEnable() {
        return enableALSCB.isSelected();
    }
    

    public boolean getClutchEnable() {
        return enableClutchCB.isSelected();
    }
    

    // state changed on the antilag enable checkbox
    public void stateChanged( ChangeEvent ev ) {
        // Also called with a null event from show, so the event is never read.
        boolean state = enableALSCB.isSelected();
        alsRPMLabel.setEnabled( state );
        alsRPMText.setEnabled( state );
        alsRPMUnits.setEnabled( state );
        alsTimingLabel.setEnabled( state );
        alsTimingText.setEnabled( state );
        alsTimingUnits.setEnabled( state );
        alsFuelLabel.setEnabled( state );
        alsFuelText.setEnabled( state );
        alsFuelUnits.setEnabled( state );
        // Clutch control is only editable while antilag is enabled.
        enableClutchCB.setEnabled( state );
    }
    

    /**
     * Returns OK_OPTION, CANCEL_OPTION, or CLOSED_OPTION if neither a button nor the close box
     * ended the dialog.
     */
    public int getCloseValue() {
        return returnValue;
    }
    

    /**
     * Requires a non-null parentFrame, since its location and size are read to center the dialog.
     */
    public ALSDialog( JFrame parentFrame ) {
        super( parentFrame, "Antilag Control", true );
        this.parentFrame = parentFrame;
        setResizable( false );
        getContentPane().setLayout( new BorderLayout() );
        
        // setup buttons
        JPanel jp = new JPanel();
        okBtn = new JButton( "OK" );
        cancelBtn = new JButton( "Cancel" );
        jp.add( okBtn );
        jp.add( cancelBtn );
        getContentPane().add( jp, BorderLayout.SOUTH );
        
        // setup layout
        JPanel layoutPanel = new JPanel();
        layoutPanel.setLayout( new GridBagLayout() );
        addComponents( layoutPanel );
        getContentPane().add( layoutPanel, BorderLayout.CENTER );

        // Packing first gives the dialog its final size, which the centering below needs.
        pack();

        // center dialog on parent
        Point parLoc = this.parentFrame.getLocation();
        // With the parent at x 100 and 800 wide and the dialog 300 wide, x becomes 100 + 250 =
        // 350; y is found the same way.
        Dimension parSize = this.parentFrame.getSize();
        Dimension dlgSize = getSize();
        setLocation( parLoc.x + (parSize.width - dlgSize.width) / 2,
            parLoc.y + (parSize.height - dlgSize.height) / 2 );
            
        // setup button handlers
        okBtn.addActionListener( btnHandler );
        cancelBtn.addActionListener( btnHandler );

        // closing with 'x' counts as cancel
        addWindowListener( new WindowAdapter() {
            public void windowClosing( WindowEvent ev ) {
                returnValue = JOptionPane.CANCEL_OPTION;
                setVisible( false );
            }
        });
    }
}
