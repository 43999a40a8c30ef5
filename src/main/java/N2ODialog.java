/*
 * Modal dialog for editing nitrous (FPR solenoid) activation settings: an enable checkbox plus low
 * and high RPM limits and TPS, speed and knock thresholds. Callers push values in through the set
 * methods and call show(), which blocks because the dialog is modal. Afterwards they read
 * getCloseValue() and the get methods. Each text field is paired with a TextFieldValidator, which
 * serves both as its listener and as the path the set and get methods use. The checkbox drives
 * stateChanged, which greys out every threshold row while nitrous control is off.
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class N2ODialog extends JDialog implements ChangeListener
{

  JCheckBox enableN2OCB = new JCheckBox();
  JTextField n2oRPMLoText = new FixedField(4);
  JLabel n2oRPMLoLabel = new JLabel("Activate above ");
  JLabel n2oRPMLoUnits = new JLabel("rpm");
  JTextField n2oRPMHiText = new FixedField(4);
  JLabel n2oRPMHiLabel = new JLabel("but below ");
  JLabel n2oRPMHiUnits = new JLabel("rpm");
  JTextField n2oTPSText = new FixedField(3);
  JLabel n2oTPSLabel = new JLabel("And TPS above ");
  JLabel n2oTPSUnits = new JLabel("%");
  JTextField n2oSpeedText = new FixedField(3);
  JLabel n2oSpeedLabel = new JLabel("And speed above ");
  JLabel n2oSpeedUnits = new JLabel("mph");
  JTextField n2oKnockText = new FixedField(2);
  JLabel n2oKnockLabel = new JLabel("And knock below ");
  JLabel n2oKnockUnits = new JLabel("deg");

  /**
   * The set and get methods below work through these validators rather than through the text
   * fields directly. TPS is limited to 0–100 and knock to 0–15.
   */
  TextFieldValidator rpmLoValidator = new RPM32Validator(n2oRPMLoText);
  TextFieldValidator rpmHiValidator = new RPM32Validator(n2oRPMHiText);
  TextFieldValidator tpsValidator = new RangeValidator(n2oTPSText, 0, 100);
  TextFieldValidator spdValidator = new SpeedValidator(n2oSpeedText);
  TextFieldValidator knockValidator = new RangeValidator(n2oKnockText, 0, 15);

  // Close values: 0 = OK, 2 = cancel
  ActionListener btnHandler = new ActionListener()
  {
    // Records which button closed the dialog and then hides it; hiding a modal dialog is what lets
    // the blocked show() call return to the caller.
    public void actionPerformed(ActionEvent ev)
    {
      Object obj = ev.getSource();
      if(obj == okBtn)
      {
        returnValue = JOptionPane.OK_OPTION;
        setVisible(false);
      }
      else if(obj == cancelBtn)
      {
        returnValue = JOptionPane.CANCEL_OPTION;
        setVisible(false);
      }
    }
  };

  /**
   * Builds a three-column grid. Row 0 holds the checkbox across all three columns, and row 1 is
   * left empty. Rows 2 to 6 each hold one setting, with its label right-aligned in column 0, its
   * field in column 1 and its unit in column 2.
   */
  void addComponents(JPanel target)
  {
    target.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createEmptyBorder(5, 3, 5, 3),
      BorderFactory.createCompoundBorder(
        BorderFactory.createEtchedBorder(),
        BorderFactory.createEmptyBorder(10, 10, 10, 10))));

    GridBagConstraints constraint = new GridBagConstraints();

    constraint.gridx = 0;
    constraint.gridy = 0;
    constraint.gridwidth = 3;
    constraint.gridheight = 1;
    constraint.weightx = 0.0;
    constraint.weighty = 1.0;
    constraint.anchor = GridBagConstraints.WEST;
    constraint.fill = GridBagConstraints.BOTH;
    enableN2OCB.setText("Enable Nitrous control");
    // Because the listener is registered here, every later change to the checkbox reaches
    // stateChanged, including a call to setN2OEnable after construction.
    enableN2OCB.addChangeListener(this);
    target.add(enableN2OCB, constraint);


    // Static text (labels)
    GridBagConstraints c1 = (GridBagConstraints)constraint.clone();
    // Each later row clones the previous constraints and only advances gridy, so all five labels
    // share the same anchor, insets and fill.
    c1.gridx = 0;
    c1.gridy = 2;
    c1.gridwidth = 1;
    c1.insets = new Insets(3, 0, 0, 10);
    c1.anchor = GridBagConstraints.EAST;
    c1.fill = GridBagConstraints.NONE;
    target.add(n2oRPMLoLabel, c1);

    c1 = (GridBagConstraints)c1.clone();
    c1.gridy++;
    target.add(n2oRPMHiLabel, c1);

    c1 = (GridBagConstraints)c1.clone();
    c1.gridy++;
    target.add(n2oTPSLabel, c1);

    c1 = (GridBagConstraints)c1.clone();
    c1.gridy++;
    target.add(n2oSpeedLabel, c1);

    c1 = (GridBagConstraints)c1.clone();
    c1.gridy++;
    target.add(n2oKnockLabel, c1);

    // Edit Boxes
    c1 = (GridBagConstraints)c1.clone();
    c1.gridx = 1;
    c1.gridy = 2;
    c1.insets = new Insets(3, 0, 0, 0);
    c1.anchor = GridBagConstraints.EAST;
    n2oRPMLoText.setHorizontalAlignment(JTextField.RIGHT);
    // The validator is registered for both focus changes and Enter presses on its field; the same
    // pattern repeats for the other four fields.
    n2oRPMLoText.addFocusListener(rpmLoValidator);
    n2oRPMLoText.addActionListener(rpmLoValidator);
    target.add(n2oRPMLoText, c1);

    c1 = (GridBagConstraints)c1.clone();
    c1.gridy++;
    n2oRPMHiText.setHorizontalAlignment(JTextField.RIGHT);
    n2oRPMHiText.addFocusListener(rpmHiValidator);
    n2oRPMHiText.addActionListener(rpmHiValidator);
    target.add(n2oRPMHiText, c1);

    c1 = (GridBagConstraints)c1.clone();
    c1.gridy++;
    n2oTPSText.setHorizontalAlignment(JTextField.RIGHT);
    n2oTPSText.addFocusListener(tpsValidator);
    n2oTPSText.addActionListener(tpsValidator);
    target.add(n2oTPSText, c1);

    c1 = (GridBagConstraints)c1.clone();
    c1.gridy++;
    n2oSpeedText.setHorizontalAlignment(JTextField.RIGHT);
    n2oSpeedText.addFocusListener(spdValidator);
    n2oSpeedText.addActionListener(spdValidator);
    target.add(n2oSpeedText, c1);

    c1 = (GridBagConstraints)c1.clone();
    c1.gridy++;
    n2oKnockText.setHorizontalAlignment(JTextField.RIGHT);
    n2oKnockText.addFocusListener(knockValidator);
    n2oKnockText.addActionListener(knockValidator);
    target.add(n2oKnockText, c1);


    //Unit Labels
    GridBagConstraints c3 = (GridBagConstraints)c1.clone();
    c3.gridx = 2;
    c3.gridy = 2;
    c3.anchor = GridBagConstraints.WEST;
    c3.insets = new Insets(3, 5, 0, 0);
    target.add(n2oRPMLoUnits, c3);

    c3 = (GridBagConstraints)c3.clone();
    c3.gridy++;
    c3.insets = new Insets(3, 0, 0, 0);
    target.add(n2oRPMHiUnits, c3);

    c3 = (GridBagConstraints)c3.clone();
    c3.gridy++;
    target.add(n2oTPSUnits, c3);

    c3 = (GridBagConstraints)c3.clone();
    c3.gridy++;
    target.add(n2oSpeedUnits, c3);

    c3 = (GridBagConstraints)c3.clone();
    c3.gridy++;
    target.add(n2oKnockUnits, c3);

  }

  JButton okBtn, cancelBtn;
  JFrame parentFrame;
  /**
   * Stays CLOSED_OPTION until a button or the window close box sets it to OK_OPTION or
   * CANCEL_OPTION.
   */
  protected int returnValue = JOptionPane.CLOSED_OPTION;

  public void show()
  {
    // The same button is relabelled COPY TO ECU when the ECU reports loaded data.
    if(Environment.getECU().isLoadedData())
      okBtn.setText("COPY TO ECU");
    else
      okBtn.setText("OK");

    enableN2OCB.requestFocus();
    // Calling stateChanged directly brings the rows' enabled state in line with the checkbox
    // before display; the event argument is unused, so null is accepted.
    stateChanged(null);
    // Because the dialog is modal, this call does not return until btnHandler or the window
    // listener hides the dialog.
    super.show();
  }

  public void setLoRPM(int val)
  {
    // Goes through the validator rather than writing the field text directly.
    rpmLoValidator.setValueInt(val);
  }

  public void setHiRPM(int val)
  {
    rpmHiValidator.setValueInt(val);
  }

  public void setTPS(int val)
  {
    tpsValidator.setValueInt(val);
  }

  public void setSpeed(int val)
  {
    spdValidator.setValueInt(val);
  }

  public void setKnock(int val)
  {
    knockValidator.setValueInt(val);
  }

  public void setN2OEnable(boolean val)
  {
    enableN2OCB.setSelected(val);
  }

  public int getLoRPM()
  {
    return rpmLoValidator.getValueInt();
  }

  public int getHiRPM()
  {
    return rpmHiValidator.getValueInt();
  }

  public int getTPS()
  {
    return tpsValidator.getValueInt();
  }

  public int getSpeed()
  {
    return spdValidator.getValueInt();
  }

  public int getKnock()
  {
    return knockValidator.getValueInt();
  }

  public boolean getN2OEnable()
  {
    return enableN2OCB.isSelected();
  }

  public void stateChanged(ChangeEvent ev)
  {
    // One flag enables or disables all fifteen label, field and unit components together. When the
    // box is cleared, the values remain in the fields but cannot be edited.
    boolean state = enableN2OCB.isSelected();
    n2oRPMLoLabel.setEnabled(state);
    n2oRPMLoText.setEnabled(state);
    n2oRPMLoUnits.setEnabled(state);

    n2oRPMHiLabel.setEnabled(state);
    n2oRPMHiText.setEnabled(state);
    n2oRPMHiUnits.setEnabled(state);

    n2oTPSLabel.setEnabled(state);
    n2oTPSText.setEnabled(state);
    n2oTPSUnits.setEnabled(state);

    n2oSpeedLabel.setEnabled(state);
    n2oSpeedText.setEnabled(state);
    n2oSpeedUnits.setEnabled(state);

    n2oKnockLabel.setEnabled(state);
    n2oKnockText.setEnabled(state);
    n2oKnockUnits.setEnabled(state);

  }

  /**
   * Returns OK_OPTION or CANCEL_OPTION after a close, or CLOSED_OPTION if the dialog has not been
   * closed yet.
   */
  public int getCloseValue()
  {
    return returnValue;
  }

  public N2ODialog(JFrame f)
  {
    // The third argument makes the dialog modal, which the blocking show() relies on.
    super(f, "Nitrous Control - FPR solenoid", true);

    this.parentFrame = f;
    setResizable(false);

    getContentPane().setLayout(new BorderLayout());

    // Create buttons
    JPanel panel = new JPanel();
    // btnHandler compares event sources against these two buttons by identity.
    okBtn = new JButton("OK");
    cancelBtn = new JButton("Cancel");

    panel.add(okBtn);
    panel.add(cancelBtn);
    getContentPane().add(panel, BorderLayout.SOUTH);

    JPanel gridPanel = new JPanel();
    gridPanel.setLayout(new GridBagLayout());
    addComponents(gridPanel);
    getContentPane().add(gridPanel, BorderLayout.CENTER);

    // pack() runs first so that getSize() returns the final dialog size used for centring.
    pack();
    Point pt = parentFrame.getLocation();
    Dimension dim = parentFrame.getSize();
    Dimension tabDim = getSize();

    // Centres the dialog on the parent: a frame at (100,100) sized 800x600 with a 300x200 dialog
    // gives (350,300). The frame must be non-null.
    setLocation(pt.x + (dim.width - tabDim.width)/2,
                pt.y + (dim.height - tabDim.height)/2);

    okBtn.addActionListener(btnHandler);
    cancelBtn.addActionListener(btnHandler);

    addWindowListener(new WindowAdapter()
    {
      // Treats the close box like Cancel.
      public void windowClosing(WindowEvent e)
      {
        returnValue = JOptionPane.CANCEL_OPTION;
        setVisible(false);
      }
    });

  }

}
