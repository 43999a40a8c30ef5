/*
 * A modal Swing dialog for adjusting fuel as percentages: 16 vertical band sliders (-40 to +30)
 * and one global slider (-60 to 0) share a 17-slot array, with the global slider in the last slot,
 * plus a dead-time field in microseconds. Callers fill it through setValue, setDeadTime and
 * setOffsetValue, show it (which blocks because it is modal), then read getCloseValue and the
 * values back. OK, Cancel and window closing all hide the dialog and record which one ended it.
 * Any slider's change or focus events echo its value in a shared percent label. Load reads every
 * slot plus the dead time from a binary file, in slot order.
 */
import data.Environment;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the fuel adjustment dialog.
 */
public class FuelDialog extends JDialog
    implements ChangeListener, FocusListener {

    ActionListener btnHandler = new ActionListener() {
        public void actionPerformed(ActionEvent e) {

            Object obj = e.getSource();
            
            if (obj == okBtn) {
                returnValue = JOptionPane.OK_OPTION;
                FuelDialog.this.setVisible(false);
            } else if (obj == cancelBtn) {
                returnValue = JOptionPane.CANCEL_OPTION;
                FuelDialog.this.setVisible(false);
            } else if (obj == zeroBtn) {
                // Only the 16 band sliders are reset; the global slider in the last slot keeps its
                // value.
                for (int i = 0; i < sliders.length-1; i++)
                    sliders[i].setValue(0);
            } else if (obj == loadBtn) {
                doLoad();
            }
        }
    };
    JButton okBtn;
    JButton cancelBtn;
    JButton zeroBtn;
    JLabel pctLbl;
    JFrame parentFrame;
    JButton loadBtn;
    CommonChooser fileChooser = new CommonChooser(CommonFileInfo.fuelFilter);
    /**
     * offsetUpdate and lastOffset work together: lastOffset is the baseline from which
     * handleOffsetChange computes a delta, and offsetUpdate makes that method return early while
     * the baseline is being set.
     */
    boolean offsetUpdate = false;
    int lastOffset;
    /**
     * Slots 0 to 15 hold the band sliders built in the constructor loop, and slot 16 holds the
     * global slider added afterwards, so loops that stop at length-1 skip the global one.
     */
    JSlider [] sliders = new JSlider [17];
    JSlider upperSlider;
    JTextField deadTimeText = new JTextField();

    TextFieldValidator deadTimeValidator
	= new TextFieldValidator(deadTimeText) {
		public String validateText(String oldValue, String newValue) {
		    int val;
		    try {
			val = Integer.parseInt(newValue);
		    } catch (Exception exc) {
			// Text that isn't an integer is rejected and the previous text is kept.
			return oldValue;
		    }

		    // Rounds to the nearest multiple of 15: 37 gives 37/15 + 0.5 = 2.97, which truncates
		    // to 2 and then becomes 30. The clamp to 0..3000 comes after rounding, so -20 gives
		    // -0.83, which truncates to 0.
		    val = (int) ((val / 15.0f) + 0.5f) * 15;
		    if (val < 0)
			val = 0;
		    else if (val > 3000)
			val = 3000;
		    
		    return Integer.toString(val);
		}
	    };

    
    /* ChangeListener */
    public void stateChanged(ChangeEvent e) {

	JSlider slider = (JSlider) e.getSource();
	// Shows the value of the slider that fired, for example "-5%", so the label follows whichever
	// slider is being dragged.
	pctLbl.setText(slider.getValue() + "%");
    }

    /* FocusListener */
    public void focusGained(FocusEvent e) {

	JSlider slider = (JSlider) e.getSource();
	pctLbl.setText(slider.getValue() + "%");
    }

    public void focusLost(FocusEvent e) {
	// With no slider focused, the label falls back to a bare "%".
	pctLbl.setText("%");
    }

    
    /**
     * The OK button's caption depends on whether the ECU currently holds loaded data. The caption
     * and the focus request must both come before super.show(), because the modal show blocks
     * until the dialog is hidden.
     */
    public void show() {

        // special hack in case we're loading
        if (Environment.getECU().isLoadedData())
            okBtn.setText("COPY TO ECU");
        else
            okBtn.setText("OK");

	// get focus moving
	sliders[0].requestFocus();
	
        super.show();
    }

    void doLoad() {

        try {
            JOptionPane.showMessageDialog(parentFrame, 
                    "This feature will go away soon.\n" +
                            "Please switch to ECU load/save.",
                    "Warning", JOptionPane.WARNING_MESSAGE);

            if (fileChooser.doChooser(parentFrame, JFileChooser.OPEN_DIALOG,
                CommonFileInfo.lastSettingsDirUpdater) == false )
                return;
            File f = fileChooser.getSelectedFile();
            if (f == null)
                return;
            // The file format is one big-endian int per slot, 17 in all in slot order, followed by
            // the dead time as a modified-UTF-8 string. Setting the text directly does not pass
            // through the validator's rounding.
            DataInputStream din = new DataInputStream(new FileInputStream(f));
            try {
                for (int i = 0; i < sliders.length; i++) {
                    setValue(i, din.readInt());
                }
                deadTimeText.setText(din.readUTF());
            } finally {
                din.close();
            }
        } catch (Throwable ex) {
            JOptionPane.showMessageDialog(parentFrame, "Failed: " + ex,
                    "FAILED", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Adds the change of the offset slider to all the other sliders.
     * The old value is kept internally so that the deltas can be calculated,
     * and this value is updated as well.
     */
    void handleOffsetChange() {

        if (offsetUpdate)
            return;
        
        // Example: with lastOffset 0 and the offset slider moved to -5, delta is -5 and each band
        // slider drops by 5, with JSlider clamping any result to its -40 minimum. The baseline is
        // then updated so the next move is relative.
        int delta = upperSlider.getValue() - lastOffset;
        for (int i = 0; i < sliders.length-1; i++) {
            setValue(i, getValue(i) + delta);
        }
        lastOffset = upperSlider.getValue();
    }

    /**
     * Sets the stored offset value from which the deltas are calculated.
     */
    public void setOffsetValue(int val) {

        // The flag is raised around the assignment so that handleOffsetChange ignores any call
        // made while the baseline changes.
        offsetUpdate = true;
        lastOffset = val;
        offsetUpdate = false;
    }

    public void setValue(int index, int val) {

        sliders[index].setValue(val);
    }
    
    public int getValue(int index) {

        return sliders[index].getValue();
    }
    
    public void setDeadTime(int val) {

	// Storing and reading the dead time both go through the validator, so callers work with ints
	// rather than the field's text.
	deadTimeValidator.setValueInt(val);
    }

    public int getDeadTime() {

	return deadTimeValidator.getValueInt();
    }

    public int getCloseValue() {
	return returnValue;
    }

    /**
     * CLOSED_OPTION (-1) stays the result unless OK or Cancel is pressed; the window adapter also
     * writes -1 when the window is closed.
     */
    protected int returnValue = JOptionPane.CLOSED_OPTION;


    public FuelDialog(JFrame parent) {
	// The third argument makes the dialog modal, which is what makes show() block for callers.
	super(parent, "Fuel Adjustment", true);

        parentFrame = parent;
        setResizable(false);
	JPanel p;
	
	//-------- Panel 1  buttons -----------

	p = new JPanel();
	okBtn = new JButton("OK");
	cancelBtn = new JButton("Cancel");
	zeroBtn = new JButton("Zero");
        loadBtn = new JButton("Load...");
	p.add(okBtn);
	p.add(cancelBtn);
	p.add(zeroBtn);
        p.add(loadBtn);
	getContentPane().add(p, BorderLayout.SOUTH);

	//-------- Panel 2 -----------

	JPanel panel2 = new JPanel();
	panel2.setLayout(new BoxLayout(panel2, BoxLayout.X_AXIS));
	panel2.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	panel2.add(Box.createHorizontalGlue());
	
	//----Panel 2a -----

	p = new JPanel();
	p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
	p.setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createEtchedBorder(),
		BorderFactory.createEmptyBorder(2, 0, 2, 0)));
	panel2.add(p);

	for (int i = 0; i < sliders.length-1; i++) {

	    JSlider slider = new JSlider(
		    JSlider.VERTICAL, -40, 30, 0);
            slider.addChangeListener(this);
	    slider.addFocusListener(this);

	    sliders[i] = slider;

	    String sliderTitle;
	    // Only odd indices get a speed title: 1 gives "1K", 3 gives "2K", 7 gives "4K rpm" and 15
	    // gives "8K". Even indices get "-".
	    if ((i & 0x1) == 0x1) {
		if (i == 0x7)
		    sliderTitle = "4K rpm";
		else
		    sliderTitle =
			Integer.toString((i+1)/2) + "K";
		slider.setPaintTicks(false);
	    } else {
		sliderTitle = "-";
	    }
	    slider.setBorder(BorderFactory.createTitledBorder(
		BorderFactory.createEmptyBorder(),
		sliderTitle, TitledBorder.CENTER, TitledBorder.TOP));
	    
	    slider.setSnapToTicks(true);

	    // Only the slider at index 7 paints the -40 to +30 labels every 5, giving one shared scale
	    // for the whole row.
	    if (i == 7) {
		Hashtable table = new Hashtable();
		for(int j = -40; j <= 30; j +=5) {
		    String label;
		    if (j == 0)
			label = " 0 %";
		    else {
			label = Integer.toString(j);
			if (j > 0)
			    label = "+" + label;
		    }

		    table.put(new Integer(j), new JLabel(label));
		}
		slider.setLabelTable(table);
		slider.setPaintLabels(true);
		slider.setPaintTicks(true);
		slider.setMajorTickSpacing(5);
		slider.setMinorTickSpacing(1);
		slider.setSnapToTicks(true);
	    }
	    
	    p.add(slider);
	    p.add(Box.createHorizontalStrut(2));
	}

	//----Panel 2b -----

	JPanel panel2b = new JPanel();
	panel2b.setLayout(new BorderLayout());

	JPanel panel2b1 = new JPanel();
	panel2b1.setLayout(new BoxLayout(panel2b1, BoxLayout.X_AXIS));
	panel2b1.setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createEtchedBorder(),
		BorderFactory.createEmptyBorder(2, 0, 2, 0)));

	JPanel panel2b2 = new JPanel();

	panel2b2.setLayout(new BorderLayout());
	panel2b2.setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createEtchedBorder(),
		BorderFactory.createEmptyBorder(2, 2, 2, 2)));

	JLabel lbl = new JLabel("Dead time");
	lbl.setHorizontalAlignment(SwingConstants.CENTER);
	panel2b2.add(BorderLayout.NORTH, lbl);

	p = new JPanel();
	p.setLayout(new BorderLayout(2, 0));
	deadTimeText.setHorizontalAlignment(SwingConstants.RIGHT);
	deadTimeText.addFocusListener(deadTimeValidator);
	deadTimeText.addActionListener(deadTimeValidator);
	p.add(BorderLayout.CENTER, deadTimeText);
	p.add(BorderLayout.EAST, new JLabel('\u00b5' + "s"));
	
	panel2b2.add(BorderLayout.SOUTH, p);

	//----Panel 2b1  -----

	JPanel panel2b1b = new JPanel();
	panel2b1b.setLayout(new BorderLayout());
	panel2b1b.setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createEtchedBorder(),
		BorderFactory.createEmptyBorder(2, 0, 2, 2)));

	pctLbl = new JLabel("%");
	pctLbl.setHorizontalAlignment(SwingConstants.RIGHT);
	panel2b1b.add(new JLabel(" Val: "), BorderLayout.WEST);
	panel2b1b.add(pctLbl, BorderLayout.CENTER);
	
	panel2b.add(BorderLayout.NORTH, panel2b1b);
	panel2b.add(BorderLayout.CENTER, panel2b1);
	panel2b.add(BorderLayout.SOUTH, panel2b2);

	panel2.add(Box.createHorizontalStrut(5));
	panel2.add(panel2b);

	// The global slider reaches down to -60 but not above 0, and it is stored in the array's last
	// slot.
	JSlider slider = new JSlider(
	        JSlider.VERTICAL, -60, 0, 0);
        slider.addChangeListener(this);
	slider.addFocusListener(this);
	
	sliders[sliders.length-1] = slider;

	slider.setPaintTicks(true);
	slider.setMajorTickSpacing(5);
	slider.setMinorTickSpacing(1);
	slider.setSnapToTicks(true);
	slider.setBorder(BorderFactory.createTitledBorder(
		BorderFactory.createEmptyBorder(),
		"Global", TitledBorder.CENTER, TitledBorder.TOP));
	
	Hashtable table = new Hashtable();
	for(int j = -60; j <= 0; j +=5) {
	    String label;
	    if (j == 0)
		label = " 0 %";
	    else {
		label = Integer.toString(j);
	    }

	    table.put(new Integer(j), new JLabel(label));
	}
	slider.setLabelTable(table);
	slider.setPaintLabels(true);

	panel2b1.add(slider);
	panel2.add(Box.createHorizontalGlue());

	getContentPane().add(panel2, BorderLayout.CENTER);

	pack();

	Point pt = parent.getLocation();
	Dimension parentSize = parent.getSize();
	Dimension ourSize = this.getSize();
	
	// After pack, the height is enlarged by a quarter, for example 400 becomes 500. The dialog is
	// then centred over the parent, and the offset turns negative when the dialog is larger than
	// the parent.
	ourSize.height = (ourSize.height * 5) / 4;
	setSize(ourSize);

	pt.x += (parentSize.width - ourSize.width) / 2;
	pt.y += (parentSize.height - ourSize.height) / 2;
	setLocation(pt);
	
	// Assign listeners
	okBtn.addActionListener(btnHandler);
	cancelBtn.addActionListener(btnHandler);
	zeroBtn.addActionListener(btnHandler);
        loadBtn.addActionListener(btnHandler);
	// Closing the window through its frame goes to the adapter, which records -1 and hides the
	// dialog.
	addWindowListener(new FuelDialogWindowAdapter(this));
    }
}
