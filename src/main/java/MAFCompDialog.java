/*
 * Builds a modal two-tab dialog for editing MAF compensation. The MAF tab has nine vertical
 * sliders for percentage offsets from -20 to +60 at a row of frequency points, two checkboxes and
 * a switch-over frequency field. The VE tab has seventeen sliders for values from 50 to 110
 * percent. Callers load values through the set methods and call show, which blocks until OK,
 * Cancel or closing the window hides the dialog; they then read getCloseValue and the get methods.
 * Every slider reports to this dialog as change and focus listener, which copies the active
 * slider's value into the read-out label on both tabs. The frequency field is snapped to steps of
 * 12.5 Hz.
 */
import data.Environment;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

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
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MAFCompDialog extends JDialog implements ChangeListener,FocusListener
{
  /**
   * Slider ranges in percent. VE sliders start at their 50 minimum and MAF sliders start at 0.
   * PERCENT_LABEL_INC is the major tick spacing and the step of the VE scale labels; the MAF scale
   * labels use twice it, 10.
   */
  final static int MIN_VE_PERCENT  =  50;
  final static int MAX_VE_PERCENT  = 110;
  final static int MIN_MAF_PERCENT = -20;
  final static int MAX_MAF_PERCENT =  60;
  final static int PERCENT_LABEL_INC = 5;
     
  /**
   * Assigned by the instance initializer block at the end of the class, which Java runs before the
   * constructor body, so it is already non-null when the constructor registers it on both buttons.
   */
  ActionListener   btnHandler;

  JButton  okBtn;
  JButton  cancelBtn;
  /**
   * pctLbl sits on the MAF tab and mafPctLbl on the VE tab. Both are created by the build methods,
   * so the listener methods below rely on the panels having been built.
   */
  JLabel   pctLbl;
  JLabel   mafPctLbl;
  
  JFrame   parentFrame;

  JCheckBox    simMAFCB;
  JCheckBox    useMAPCB;

  /**
   * Sized 9 and 17 in the constructor and filled by buildMAFPanel and buildVEPanel; the index is
   * the slider's position from left to right.
   */
  JSlider[]    mafSliders;
  JSlider[]    veSliders;
  JTextField   mafClampText;
  
  /**
   * Anonymous subclass created in the constructor around mafClampText; the clamp getter and setter
   * go through it.
   */
  TextFieldValidator clampValidator;
  
  //Value to indicate if the dialog was closed with OK button or Cancel button
  //-1=not clicked or window closed or close button, 0=OK, 2=Cancel
  protected int returnValue = JOptionPane.CLOSED_OPTION;
 
  /**
   * Runs on every value change of any slider, including changes made through setVEValue and
   * setMAFValue. After a table is loaded, both read-outs therefore show the last value that was
   * set. Both labels are written because one listener serves both tabs.
   */
  public void stateChanged(ChangeEvent event)
  {
    JSlider slider = (JSlider)event.getSource();
        
    int val = slider.getValue();
    pctLbl.setText( val + "%"); 
        
    mafPctLbl.setText( val + "%");
  }

  /**
   * Shows the focused slider's value as soon as it gets focus, before it is moved.
   */
  public void focusGained( FocusEvent e )
  {
    JSlider slider = (JSlider)e.getSource(); 
    int val = slider.getValue();
    pctLbl.setText   ( val + "%");
    mafPctLbl.setText( val + "%");
  }
  
  /**
   * Clearing on focus loss keeps the read-outs from showing a value that belongs to a slider that
   * is no longer active.
   */
  public void focusLost(FocusEvent e )
  {
    pctLbl.setText   ("%");
    mafPctLbl.setText("%");
  }
  
  /**
   * Overrides Dialog.show. Because the dialog is modal, super.show() does not return until a
   * button or the window close hides it, so callers can read getCloseValue straight after.
   */
  public void show()
  {
    // Only the button text depends on whether the ECU reports loaded data; either way the button
    // just sets returnValue to OK_OPTION.
    if ( Environment.getECU().isLoadedData() )
    {
      okBtn.setText("COPY TO ECU");
    }
    else
    {
      okBtn.setText("OK");
    }
    
    // Requests focus for the first MAF slider, whose focusGained then fills the read-outs with its
    // value.
    mafSliders[0].requestFocus();
    
    super.show();  
  }
  
  /**
   * Builds the VE tab: a row of 17 sliders inside an etched border, with the read-out panel to its
   * right.
   */
  JPanel buildVEPanel()
  {
    JPanel  mainPanel = new JPanel();
    
    mainPanel.setLayout( new BoxLayout( mainPanel, BoxLayout.X_AXIS ) );
    mainPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    
    JPanel veSparkPanel = new JPanel();
    
    veSparkPanel.setLayout(new BoxLayout(veSparkPanel, BoxLayout.X_AXIS ));
    veSparkPanel.setBorder
    (
      BorderFactory.createCompoundBorder
      (
        BorderFactory.createEtchedBorder(),
        BorderFactory.createEmptyBorder(2,0,2,0) 
      )
    );
    
    for ( int i = 0 ; i < veSliders.length; i++ )
    {
      JSlider tempSlider = new JSlider( JSlider.VERTICAL, MIN_VE_PERCENT, MAX_VE_PERCENT, MIN_VE_PERCENT );
      
      tempSlider.addChangeListener( this );
      tempSlider.addFocusListener(  this );
      tempSlider.setPaintTicks(false );
      veSliders[i] = tempSlider;
      
      String sliderLabel;
      
      // For even i, (i+1)/2 equals i/2, so i=0 gives "0K", i=6 gives "3K" and i=16 gives "8K".
      // Index 8 carries the unit as "4K rpm". Odd indexes show only a dash.
      if ( 0 == ( i & 1 )) 
      {
      	if ( i == 8 )
      	{
      		sliderLabel = "4K rpm";
      	}
      	else
      	{
          sliderLabel = Integer.toString( (i+1)/2 ) + "K";
      	}
      }
      else
      {
      	sliderLabel = "-";
      }

      tempSlider.setBorder(BorderFactory.createTitledBorder(
              BorderFactory.createEmptyBorder(),sliderLabel,TitledBorder.CENTER,TitledBorder.TOP));
            
      tempSlider.setSnapToTicks(true);
      
      // Only the middle slider, index 8, paints ticks and a number scale, which serves as the axis
      // for the whole row. The loop places 13 labels at 50, 55, … 110, and only the first carries
      // the percent sign.
      if ( i == 8 )
      {
        //set the labels for the val scale
        Hashtable labelTable = new Hashtable();
        
        for ( int sLabel = MIN_VE_PERCENT; sLabel <= MAX_VE_PERCENT; sLabel+= PERCENT_LABEL_INC )
        {
          String strLabel;
          
          if ( sLabel == MIN_VE_PERCENT )
          {
            strLabel = MIN_VE_PERCENT + " %";
          }
          else
          {
            strLabel = Integer.toString(sLabel);
          }
          
          // JSlider label tables are keyed by Integer slider values, which is why the key is
          // boxed.
          labelTable.put( new Integer(sLabel), new JLabel( strLabel ) );
        }
        
        tempSlider.setLabelTable( labelTable );
        tempSlider.setPaintLabels(true);
        tempSlider.setPaintTicks(true);
        tempSlider.setMajorTickSpacing(PERCENT_LABEL_INC);
        tempSlider.setMinorTickSpacing(1);
      }
      
      veSparkPanel.add( tempSlider );
    }
    
    JPanel mafValPanel = buildVESettingsPanel();
    
    mainPanel.add( veSparkPanel );
    mainPanel.add( Box.createHorizontalStrut(5) );
    mainPanel.add( mafValPanel );

    return mainPanel;
  }
  
  /**
   * Builds the MAF tab: nine sliders separated by 8-pixel struts, each titled with a frequency,
   * and the settings column on the right.
   */
  JPanel buildMAFPanel()
  {
    JPanel  mainPanel = new JPanel();
    
    mainPanel.setLayout( new BoxLayout( mainPanel, BoxLayout.X_AXIS ) );
    mainPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    
    JPanel mafSparkPanel = new JPanel();
    
    mafSparkPanel.setLayout(new BoxLayout(mafSparkPanel, BoxLayout.X_AXIS ));
    mafSparkPanel.setBorder
    (
      BorderFactory.createCompoundBorder
      (
        BorderFactory.createEtchedBorder(),
        BorderFactory.createEmptyBorder(2,0,2,0) 
      )
    );
    
    for ( int i = 0 ; i < mafSliders.length; i++ )
    {
      JSlider tempSlider = new JSlider( JSlider.VERTICAL, MIN_MAF_PERCENT, MAX_MAF_PERCENT, 0 );
      
      tempSlider.addChangeListener( this );
      tempSlider.addFocusListener(  this );
      mafSliders[i] = tempSlider;
      
      String sliderLabel;
      
      if ( i == 4 )
      {
        //frequency 800 Hz
        sliderLabel = "800 Hz";
      }
      else
      {
        // Indexes 0 to 2 have fixed titles of 50, 150 and 250. From index 3 the title is
        // 400*(i-2): index 3 gives 400, 5 gives 1200 and 8 gives 2400. Index 4 would give 800 and
        // is handled above so it can carry the unit.
        if ( i == 0 )
        {
          sliderLabel = "50";
        }
        else if ( i == 1 )
        {
          sliderLabel = "150";
        }
        else if ( i == 2 )
        {
          sliderLabel = "250";
        }
        else
        {
          sliderLabel = Integer.toString( 400 * ( i - 2 ) );
        }
      }
      
      tempSlider.setPaintTicks(true );
      tempSlider.setMajorTickSpacing(PERCENT_LABEL_INC);
      tempSlider.setMinorTickSpacing(1);
      
      tempSlider.setBorder(BorderFactory.createTitledBorder(
              BorderFactory.createEmptyBorder(),sliderLabel,TitledBorder.CENTER,TitledBorder.TOP));

      tempSlider.setSnapToTicks(true);
      
      // As on the VE tab, only the middle slider, index 4, paints the number scale. Its labels run
      // every 10 from -20 to +60, nine in all; positive values get a "+" prefix and zero is shown
      // as " 0 %".
      if ( i == 4 )
      {
        //set the labels for the val scale
        Hashtable labelTable = new Hashtable();
        
        for ( int sLabel = MIN_MAF_PERCENT; sLabel <= MAX_MAF_PERCENT; sLabel+=(PERCENT_LABEL_INC * 2) )
        {
          String strLabel;
          
          if ( sLabel == 0 )
          {
            strLabel = " 0 %";
          }
          else
          {
            strLabel = Integer.toString(sLabel);
            
            if ( sLabel > 0 )
            {
              strLabel = "+" + strLabel;
            }
          }
          
          labelTable.put( new Integer(sLabel), new JLabel( strLabel ) );
        }
        
        tempSlider.setLabelTable( labelTable );
        tempSlider.setPaintLabels(true);
        tempSlider.setPaintTicks(true);
        tempSlider.setMajorTickSpacing(PERCENT_LABEL_INC);
        tempSlider.setMinorTickSpacing(1);
        tempSlider.setSnapToTicks(true);
      }
      
      mafSparkPanel.add( tempSlider );
      mafSparkPanel.add( Box.createHorizontalStrut(8) );
    }
    
    JPanel mafValPanel = buildMAFSettingsPanel();
    
    mainPanel.add( mafSparkPanel );
    mainPanel.add( Box.createHorizontalStrut(5) );
    mainPanel.add( mafValPanel );

    return mainPanel;
  }

  /**
   * Stacks four rows in one GridBag column. The read-out is at the top. An empty panel with
   * weighty 1 takes all spare height and pushes the checkbox row and the switch-over row to the
   * bottom.
   */
  JPanel buildMAFSettingsPanel()
  {
    JPanel mafPanel = new JPanel();

    mafPanel.setLayout(new GridBagLayout());

    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridx      = 0;
    gbc.gridy      = 0;
    gbc.gridwidth  = 1;
    gbc.gridheight = 1;
    gbc.weightx    = 0.0;
    gbc.weighty    = 0.0;
    gbc.anchor     = GridBagConstraints.CENTER;
    gbc.fill       = GridBagConstraints.BOTH;

    mafPanel.add( buildValPanel(), gbc );
    
    // Each row's constraints are cloned from the previous row, so only the fields changed
    // afterwards differ.
    GridBagConstraints gbcGlue = (GridBagConstraints)gbc.clone();
    
    gbcGlue.gridy      = 1;
    gbcGlue.weighty    = 1.0;
    
    mafPanel.add( new JPanel(), gbcGlue );
    
    GridBagConstraints gbcEn = (GridBagConstraints)gbcGlue.clone();
    
    gbcEn.gridy      = 2;
    gbcEn.weighty    = 0.0;
    
    mafPanel.add( buildEnablePanel(), gbcEn );
    
    GridBagConstraints gbcClamp = (GridBagConstraints)gbcEn.clone();
    
    gbcClamp.gridy      = 3;
    
    mafPanel.add( buildClampPanel(), gbcClamp );

    return mafPanel;
  }
    
  JPanel buildEnablePanel()
  {
    //Panel contents
    JPanel mafPanel = new JPanel();

    mafPanel.setLayout(new GridBagLayout());
    mafPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),BorderFactory.createEmptyBorder(2,2,2,2)));

    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridx      = 0;
    gbc.gridy      = 0;
    gbc.gridwidth  = 1;
    gbc.gridheight = 1;
    gbc.weightx    = 0.0;
    gbc.weighty    = 0.0;
    gbc.anchor     = GridBagConstraints.CENTER;
    gbc.fill       = GridBagConstraints.BOTH;
    
    // The checkbox objects are created in the constructor; this method only labels and places
    // them, so it must run after they exist.
    simMAFCB.setText("Fake MAF");
    
    mafPanel.add( simMAFCB, gbc );
    
    GridBagConstraints gbcMap = (GridBagConstraints)gbc.clone();
    
    gbcMap.gridy = 1;
    
    useMAPCB.setText("Use MAP");
    
    mafPanel.add( useMAPCB, gbcMap );
    
    return mafPanel;
  }
    
  /**
   * Switch-over row: a caption spanning two columns, then the text field taking the spare width,
   * with an "Hz" unit label to its right.
   */
  JPanel buildClampPanel()
  {
    //Panel contents
    JPanel mafPanel = new JPanel();

    mafPanel.setLayout(new GridBagLayout());
    mafPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),BorderFactory.createEmptyBorder(2,2,2,2)));

    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridx      = 0;
    gbc.gridy      = 0;
    gbc.gridwidth  = 2;
    gbc.gridheight = 1;
    gbc.weightx    = 0.0;
    gbc.weighty    = 0.0;
    gbc.insets     = new Insets(0,0,4,0);
    gbc.anchor     = GridBagConstraints.CENTER;
    gbc.fill       = GridBagConstraints.BOTH;
    
    JLabel mafLabel = new JLabel("Switch over");
    
    mafLabel.setHorizontalAlignment( JTextField.LEFT );
    
    mafPanel.add( mafLabel, gbc );
    
    GridBagConstraints gbcLabel = (GridBagConstraints)gbc.clone();
    
    gbcLabel.gridy      = 1;
    gbcLabel.gridwidth  = 1;
    gbcLabel.weightx    = 1.0;
    
    mafClampText.setHorizontalAlignment( JTextField.RIGHT );
    mafPanel.add( mafClampText, gbcLabel );
    
    //Add the units
    GridBagConstraints gbcUnit = (GridBagConstraints)gbcLabel.clone();
    
    gbcUnit.gridx   = 1;
    gbcUnit.weightx = 0.0;
    gbcUnit.insets  = new Insets(0,4,0,0);
    
    mafPanel.add( new JLabel("Hz"), gbcUnit );
    
    // The validator listens for both focus loss and Enter (an action event) on the field.
    mafClampText.addFocusListener( clampValidator );
    mafClampText.addActionListener( clampValidator );
    
    return mafPanel;
  }
  
  JPanel buildValPanel()
  {
    //Panel contents
    JPanel mafPanel = new JPanel();

    // Read-out row for the MAF tab; the glue pushes pctLbl to the right edge.
    mafPanel.setLayout(new BoxLayout(mafPanel, BoxLayout.X_AXIS ));
    mafPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),BorderFactory.createEmptyBorder(2,0,2,2)));

    pctLbl = new JLabel("%");
  
    pctLbl.setHorizontalAlignment( JTextField.RIGHT );
    
    mafPanel.add( new JLabel(" Val: ") );
    mafPanel.add( Box.createHorizontalGlue() );
    mafPanel.add( pctLbl );
    
    return mafPanel;
  }
    
  JPanel buildVESettingsPanel()
  {
  	JPanel veSplitPanel = new JPanel();
    
  	// The VE read-out sits in a vertical box with glue below it, so it stays at the top of its
  	// column.
  	veSplitPanel.setLayout( new BoxLayout( veSplitPanel, BoxLayout.Y_AXIS ) );


    //Panel contents
    JPanel mafPanel = new JPanel();

    mafPanel.setLayout(new BoxLayout(mafPanel, BoxLayout.X_AXIS ));
    mafPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),BorderFactory.createEmptyBorder(2,0,2,2)));

    mafPctLbl = new JLabel("    %");
  
    mafPctLbl.setHorizontalAlignment( JTextField.RIGHT );

    mafPanel.add( new JLabel(" Val: ") );
    mafPanel.add( Box.createHorizontalGlue() );
    mafPanel.add( mafPctLbl );
    
    veSplitPanel.add( mafPanel );
    veSplitPanel.add( Box.createVerticalGlue() );
    
    return veSplitPanel;
  }

  public void setVEValue( int sliderNo, int value )
  {
    // sliderNo must be 0 to 16, otherwise the array access throws. The slider model clamps the
    // value to 50–110, so 120 reads back as 110.
    veSliders[sliderNo].setValue( value );
  }
  
  public int getVEValue( int sliderNo )
  {
    return veSliders[sliderNo].getValue();
  }
  
  public void setSDEnable( boolean en )
  {
    simMAFCB.setSelected( en );
  }
  
  public boolean getSDEnable()
  {
    return simMAFCB.isSelected();
  }
  
  public void setMAPEnable( boolean en )
  {
    useMAPCB.setSelected( en );
  }
  
  public boolean getMAPEnable()
  {
    return useMAPCB.isSelected();
  }
  
  public void setMAFValue( int sliderNo, int value )
  {
    // sliderNo must be 0 to 8. Values are clamped to -20–60 by the slider model.
    mafSliders[sliderNo].setValue( value );
  }
  
  public int getMAFValue( int sliderNo )
  {
    return mafSliders[sliderNo].getValue();
  }

  public void setMAFClamp( int value )
  {
    // Delegates to the validator's integer accessors; see validateText in the constructor for the
    // 12.5 Hz rounding.
    clampValidator.setValueInt( value );
  }
  
  public int getMAFClamp()
  {
    return clampValidator.getValueInt();
  }
  
  public int getCloseValue()
  {
    // Meaningful after show returns: OK_OPTION, CANCEL_OPTION or CLOSED_OPTION.
    return returnValue;
  }

  public MAFCompDialog( JFrame parentFrame )
  {
    super( parentFrame, "MAF Compensation", true );
    
    simMAFCB   = new JCheckBox();
    useMAPCB   = new JCheckBox();
    // Arrays and widgets are created before the build methods run, because those methods fill the
    // arrays and place the checkboxes and field.
    mafSliders = new JSlider[9];
    veSliders  = new JSlider[17];
    mafClampText = new JTextField(5);
    clampValidator = new TextFieldValidator(mafClampText)
    {
      // Returns the text to use. If parsing fails, the previous text is kept.
      public String validateText( String prevStr, String text )
      {
        //Extract the value as an integer
        int intVal;
        
        try
        {
          intVal = Integer.parseInt( text );
        }
        catch (Exception e)
        {
          return prevStr;
        }
        
        //Revert the maf frequency setting to a valid 8-bit value and then format it back again
        int clampHz = (int)(((float)intVal / 3200.0F) * 256.0F + 0.5F);
         
        if ( clampHz > 255 )
        {
          clampHz = 255;
        }
        
        if ( clampHz < 0 )
        {
          clampHz = 0;
        }
        
        // Converts the clamped count back to Hz, rounded to the nearest integer.
        return Integer.toString( ( (int)(clampHz / 256.0F * 3200.0F + 0.5F) ) );
      }
    };

    //Set the return value
    returnValue = JOptionPane.CLOSED_OPTION;
    
    this.parentFrame = parentFrame;
    
    this.setResizable(false);
    
    //Create a flow layout panel for the buttons
    JPanel buttonPanel = new JPanel();

    okBtn     = new JButton("OK");
    cancelBtn = new JButton("Cancel");
  
    buttonPanel.add( okBtn );
    buttonPanel.add( cancelBtn );
    
    this.getContentPane().add( buttonPanel, "South" );
    
    // The MAF tab is added first, so it is the tab shown on opening.
    JTabbedPane tabs = new JTabbedPane();
    
    JPanel mafTab = buildMAFPanel();
    JPanel veTab  = buildVEPanel();
    
    tabs.addTab("MAF Settings", mafTab );
    tabs.addTab("VE Table", veTab);
    
    this.getContentPane().add( "Center", tabs );
    
    //Pack and center the dialog
    this.pack();
    
    Point mainLocation = parentFrame.getLocation();
    
    Dimension mainDim = parentFrame.getSize();
    Dimension dim     = this.getSize();
    
    dim.height = dim.height * 5 / 4;
    
    this.setSize( dim );
    
    this.setLocation( mainLocation.x + ((mainDim.width - dim.width)/2), 
                      mainLocation.y + ((mainDim.height - dim.height)/2));
              
    //Add listeners
    okBtn.addActionListener( btnHandler );
    // btnHandler was already set by the instance initializer when this line runs.
    cancelBtn.addActionListener( btnHandler );

    //Add a window listener to hide the dialog on close
    this.addWindowListener
    (
       new WindowAdapter()
       {
         public void windowClosing(WindowEvent e)
         {
           // returnValue is not reset in show, so this write keeps an OK or Cancel from an earlier
           // showing from being reported after a later close.
           returnValue = JOptionPane.CLOSED_OPTION;

           setVisible(false);
         }
       }
    );
  }
    
  //Action listener for all buttons
  {
    // Instance initializer that runs before the constructor body. okBtn and cancelBtn are still
    // null here, but they are only compared when an event arrives, by which time the constructor
    // has set them.
    btnHandler = new ActionListener()
                 {
                   public void actionPerformed
                   (ActionEvent event)
                   {
                     Object target = event.getSource();
    
                     if ( target == okBtn )
                     {
                       returnValue = JOptionPane.OK_OPTION;
                       setVisible( false);
                     }
                     else if ( target == cancelBtn )
                     {
                       returnValue = JOptionPane.CANCEL_OPTION;
                       setVisible( false);
                     }
                   }
                 };
  }
}
