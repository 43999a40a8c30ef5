/*
 * Builds a modal dialog with sixteen vertical sliders, each from -8 to +12, for the ignition
 * timing table. A caller fills them with setValue, calls show, which blocks until the dialog is
 * hidden, then reads getCloseValue and getValue per index. Zero resets every slider to 0. Load
 * reads sixteen ints from a chosen file into the sliders. Values outside the slider range are
 * replaced by 0 rather than clipped.
 */
import data.Environment;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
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
import javax.swing.border.TitledBorder;

/**
 * Dialog for adjusting the ignition timing values, one slider per table entry.
 */
public class TimingDialog extends JDialog
{
	private static final int MIN_TIMING_VALUE = -8;	// Slider minimum
	private static final int MAX_TIMING_VALUE = 12;	// Slider maximum

	/**
	 * Zero and Load change sliders but leave the dialog open; only OK and Cancel set returnValue
	 * and hide it.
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
				else if (source == zeroBtn)
				{
					for (int i=0; i < sliders.length; i++)
						sliders[i].setValue(0);
					return;
				}
				else if (source == loadBtn)
				{
					doLoad();
					return;
				}
			}
		};

	JButton okBtn;
	JButton cancelBtn;
	JButton zeroBtn;	// Sets all values to zero
	JFrame parentFrame;

	public void show()
	{
		if (Environment.getECU().isLoadedData())
			okBtn.setText("COPY TO ECU");
		else
			okBtn.setText("OK");
		sliders[0].requestFocus();
		super.show();
	}

	JButton loadBtn;

	CommonChooser fileChooser = new CommonChooser(CommonFileInfo.timingFilter);

	/**
	 * Reads one big-endian int per slider, in slider order, through setValue, so out-of-range
	 * values become 0. Any failure, such as a file shorter than 64 bytes, is shown in an error
	 * box, and sliders read before the failure keep their new values.
	 */
	void doLoad()
	{
		try
		{
			JOptionPane.showMessageDialog(parentFrame,
					"This feature will go away soon.\nPlease switch to ECU load/save.",
					"Warning",
					JOptionPane.WARNING_MESSAGE);
			// A false return means the chooser was dismissed, so nothing is read.
			if (!fileChooser.doChooser(parentFrame, 0, CommonFileInfo.lastSettingsDirUpdater))
				return;
			File f;
			f = fileChooser.getSelectedFile();
			if (f == null)
				return;	// Shouldn't ever happen but we are paranoid
			DataInputStream dis = new DataInputStream(new FileInputStream(f));
			try
			{
				for (int i=0; i < sliders.length; i++)
					setValue(i, dis.readInt());
			}
			finally
			{
				dis.close();
			}
		}
		catch (Throwable ex)
		{
			JOptionPane.showMessageDialog(parentFrame,
					"Failed: " + ex, "FAILED",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	JSlider [] sliders = new JSlider [16];

	/**
	 * For example, 15 or -9 is stored as 0, while -8 and 12 are kept.
	 */
	public void setValue(int index, int newVal)
	{
		if (newVal < MIN_TIMING_VALUE || newVal > MAX_TIMING_VALUE)
			newVal = 0;
		sliders[index].setValue(newVal);
	}

	public int getValue(int index)
	{
		return sliders[index].getValue();
	}

	/**
	 * Stays CLOSED_OPTION until a button handler or TimingDialogWindowListener sets it.
	 */
	protected int returnValue = JOptionPane.CLOSED_OPTION;

	public int getCloseValue()
		{ return returnValue; }

	public TimingDialog(JFrame parentFrame)
	{
		super(parentFrame, "Timing Adjustment", true);
		this.parentFrame = parentFrame;
		setResizable(false);
		// Set up buttons at the bottom
		JPanel btnPanel = new JPanel();
		okBtn = new JButton("OK");
		cancelBtn = new JButton("Cancel");
		zeroBtn = new JButton("Zero");
		loadBtn = new JButton("Load...");
		btnPanel.add(okBtn);
		btnPanel.add(cancelBtn);
		btnPanel.add(zeroBtn);
		btnPanel.add(loadBtn);
		getContentPane().add(btnPanel, "South");
		// Create sliders for dialog
		JPanel sliderPanel = new JPanel();
		sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.X_AXIS));
		sliderPanel.setBorder(BorderFactory.createEmptyBorder(
				5, 5, 5, 5));
		sliderPanel.add(Box.createHorizontalGlue());

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(2, 0, 2, 0)));
		sliderPanel.add(panel);
		/* Create sliders */
		for (int i=0; i < sliders.length; i++)
		{
			JSlider s = new JSlider(JSlider.VERTICAL, MIN_TIMING_VALUE, MAX_TIMING_VALUE, 0);
			sliders[i] = s;
			String titleStr;
			// Odd indices are labelled in thousands of rpm: index 1 gives 1K, 3 gives 2K, 15 gives
			// 8K, and 7 reads 4K rpm. Even indices get a dash, so a label marks every second
			// entry.
			if ((i&1) == 1)
			{
				if (i == 7)
					titleStr = "4K rpm";
				else
					titleStr = Integer.toString((i+1)/2) + "K";
				s.setPaintTicks(false);
			}
			else
				titleStr = "-";
			s.setBorder(BorderFactory.createTitledBorder(
					BorderFactory.createEmptyBorder(),
					titleStr,
					TitledBorder.CENTER,
					TitledBorder.TOP));
			s.setSnapToTicks(true);
			// Degree labels and ticks on the 4K rpm slider
			if (i == 7)
			{
				// Only the 4K slider carries the degree scale, with a label per whole value (for
				// example -3, 0 deg, +5) and a tick at every step. setPaintTicks(true) here
				// overrides the false set above for odd indices.
				Hashtable ht = new Hashtable();
				for (int v=MIN_TIMING_VALUE; v <= MAX_TIMING_VALUE; v++)
				{
					String st;
					if (v < 0)
						st = Integer.toString(v);
					else if (v == 0)
						st = "0 deg";
					else
						st = "+" + Integer.toString(v);
					ht.put(new Integer(v), new JLabel(st));
				}
				s.setLabelTable(ht);
				s.setPaintLabels(true);

				s.setPaintTicks(true);
				s.setMajorTickSpacing(1);
			}
			panel.add(s);
			panel.add(Box.createHorizontalStrut(2));
		}
		sliderPanel.add(Box.createHorizontalGlue());
		getContentPane().add(sliderPanel, "Center");

		// Set up size
		pack();
		Dimension d1;
		d1 = getSize();
		// Height is raised by 11/8 after pack, for example 400 to 550, and the enlarged size is
		// what the centring below uses.
		d1.height = (d1.height * 11) / 8;
		setSize(d1);

		//Center window on parent frame
		Point p = parentFrame.getLocation();
		Dimension d = parentFrame.getSize();

		int x = p.x + (d.width - d1.width)/2;
		int y = p.y + (d.height - d1.height)/2;
		setLocation(x, y);

		// Set up handlers
		okBtn.addActionListener(btnHandler);
		cancelBtn.addActionListener(btnHandler);
		zeroBtn.addActionListener(btnHandler);
		loadBtn.addActionListener(btnHandler);

		addWindowListener(new TimingDialogWindowListener(this));
	}
}
