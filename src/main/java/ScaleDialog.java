/*
 * Modal dialog with a slider that sets the time span shown by a GraphPanel. Slider positions 1 to
 * 80 count quarter seconds, and 81 to 180 count whole seconds past 60, so the scale reaches 120 s.
 * getMicroseconds converts a position to microseconds, and setGraphPanel does the reverse. Each
 * slider change is pushed to the panel at once. OK, Cancel or closing the window hides the dialog
 * and records which one happened in returnValue.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ScaleDialog extends JDialog{
    JSlider slider;
    
    /**
     * Must be set through setGraphPanel before the slider changes, because the change listener
     * calls into it.
     */
    GraphPanel gphPanel = null;
    JFrame parentFrame;

    JButton okBtn;
    JButton cancelBtn;
    protected int returnValue;

    ActionListener btnHandler = new ActionListener() {
	    public void actionPerformed(ActionEvent evt){
		Object src = evt.getSource();

		if (src == okBtn) {
		    returnValue = JOptionPane.OK_OPTION;
		    setVisible(false);
		} else if (src == cancelBtn) {
		    returnValue = JOptionPane.CANCEL_OPTION;
		    setVisible(false);
		}
	    }
	};
    
    
    void setGraphPanel(GraphPanel panel) {
	gphPanel = panel;
	// Reverses getMicroseconds by turning the current width into quarter-second units, which equal
	// the slider value up to 80. Above 80, (val - 80) / 4 + 80 moves into the whole-second range:
	// 40 s is 160 quarters and gives 100. Anything past 480 quarters (120 s) is held at 180.
	int val = (int)(gphPanel.getLastXWidth()/250000f + .5f);

	if (val < 0) val = 0;
	else if (val > 80) {
	    if (val <= 480)
		val = (val - 80) / 4 + 80;
	    else
		val = 180;
	}
	
	// Setting the value can fire the change listener, which is why gphPanel is assigned first.
	slider.setValue(val);
    }

    private void buildDialog(){
	JPanel panel;
	JPanel sliderPanel;
	JLabel label;

	panel = new JPanel();
	panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
	panel.add(Box.createHorizontalGlue());

	sliderPanel = new JPanel();
	sliderPanel.setLayout(new BorderLayout(10, 10));
	sliderPanel.setBorder(BorderFactory
			      .createCompoundBorder(BorderFactory
						    .createEmptyBorder(5, 5, 5, 5), 
						    BorderFactory
                                       .createCompoundBorder(BorderFactory
                                        .createEtchedBorder(), 
				         BorderFactory
		            .createEmptyBorder(10, 10, 10, 10))));
	panel.add(sliderPanel);
        
	label = new JLabel("View size (secs):", JLabel.CENTER);
	sliderPanel.add(BorderLayout.NORTH, label);
	
	slider = new JSlider(JSlider.HORIZONTAL, 0, 180, 10);
	Hashtable labelSet = new Hashtable();
	// Labels show seconds at the positions getMicroseconds maps to them; for example, 4 is 1 s and
	// 100 is 40 s.
	labelSet.put(new Integer(4), new JLabel("1"));
	labelSet.put(new Integer(40), new JLabel("10"));
	labelSet.put(new Integer(80), new JLabel("20"));
	labelSet.put(new Integer(100), new JLabel("40"));
	labelSet.put(new Integer(120), new JLabel("60"));
	labelSet.put(new Integer(140), new JLabel("80"));
	labelSet.put(new Integer(160), new JLabel("100"));
	labelSet.put(new Integer(180), new JLabel("120"));
	slider.setLabelTable(labelSet);
	slider.setPaintLabels(true);
	slider.setPaintTicks(true);
	slider.setMajorTickSpacing(20);
	slider.addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
		    handleSliderChange(e);
		}			 
	    });
	sliderPanel.add(BorderLayout.CENTER, slider);

	panel.add(Box.createHorizontalGlue());
	getContentPane().add(panel, BorderLayout.CENTER);
	
	panel = new JPanel();
	okBtn = new JButton("OK");
	cancelBtn = new JButton("Cancel");
	panel.add(okBtn);
	panel.add(cancelBtn);
	getContentPane().add(panel, BorderLayout.SOUTH);

	this.pack();

	Point parentLoc = parentFrame.getLocation();
	Dimension parentSize = parentFrame.getSize();
	Dimension mySize = getSize();
	// Widens the packed dialog by 11/8 (for example, 320 to 440 pixels) before centring it over
	// the parent.
	mySize.width = mySize.width * 11 / 8;
	this.setSize(mySize);
	setLocation(parentLoc.x +
		    (parentSize.width - mySize.width) / 2,
		    parentLoc.y +
		    (parentSize.height - mySize.height) / 2);
	
	okBtn.addActionListener(btnHandler);
	cancelBtn.addActionListener(btnHandler);

	this.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    // Unlike Cancel, closing the window reports CLOSED_OPTION.
		    returnValue = JOptionPane.CLOSED_OPTION;
		    setVisible(false);
		}
	    });
    }
    
    public void show() {
	slider.requestFocus();
	super.show();
    }

    void handleSliderChange(ChangeEvent e) {
	gphPanel.setDisplayXWidth(getMicroseconds());
    }

    /**
     * Position 0 gives 250000, a quarter second. Positions 1 to 80 give slideval/4 seconds, so 40
     * gives 10,000,000. Positions 81 to 180 give slideval - 60 seconds, so 120 gives 60,000,000.
     */
    float getMicroseconds() {
	int slideval = slider.getValue();
	float pixelTime;
	
	if (slideval < 1)
	    pixelTime  = 250000;
	else if (slideval <= 80)
	    pixelTime = slideval/4f * 1f * 1000000f;
	else if (slideval <= 180)
	    pixelTime = (slideval-60) * 1f * 1000000f;
	else
	    pixelTime = 120 * 1f * 1000000f;
	
	return pixelTime;
    }
    
    public int getCloseValue() {
	return returnValue;
    }
    
    public ScaleDialog(JFrame parent) {
	super(parent, "Graph Scale", true);
	
	returnValue = JOptionPane.CLOSED_OPTION;
	parentFrame = parent;
	buildDialog();
    }
}
