/*
 * Builds the application's main window: a menu bar on top, a card panel in the centre that
 * switches between a graph card and a blank card, and a status strip at the bottom holding the
 * capture panel and an LED. Most menu clicks go through one dispatcher, which passes commands to a
 * CommandHandler. Each menu's listener recomputes which items are enabled each time the menu
 * opens, using ECU streaming, online and cache state and dataset state. The frame listens for
 * dataset and ECU events to keep the title and the ECU menu label current, and for component
 * events to save window size and location to Environment. Construction order matters because
 * building the menu already shows the graph card.
 */
import car.ECU;

import data.Calcset;
import data.Dataset;
import data.Environment;

import event.DatasetEvent;
import event.DatasetListener;
import event.ECUEvent;
import event.ECUListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class MainFrameJFC extends JFrame
  implements DatasetListener, ECUListener, ComponentListener {

  /** 
   * Shown in the title when no file is open.
   */
  final static String BUILDDATE = "build date 02/01/04";

  /**
   * Stays false until the first windowActivated event. Until then componentResized ignores
   * resizes, so the initial pack and setSize are not saved as the user's size.
   */
  boolean activated = false;
  /**
   * Difference between the size restored from Environment and the size the frame reports at first
   * activation; null when they match. It is added to every later saved size: restored 800x600 but
   * reported 790x580 gives 10x20, so a user resize to 900x700 is saved as 910x720.
   */
  Dimension adjSize = null;
  /**
   * Last size written to Environment. It starts as the restored size and lets componentResized
   * skip writes when the adjusted size has not changed.
   */
  Dimension lastSize;

  /**
   * Built during field initialisation, which runs before the constructor body builds any panels or
   * menus.
   */
  CommandHandler handler = new CommandHandler(this);

  JPanel cPanel;
  CardLayout cLayout;
  JPanel blankPanel;
  GraphPanel gphPanel;

  /**
   * Parallel arrays grown by addCacheBtn. cacheBtns[i] is italicized in the ECU menu when none of
   * the bits in cacheMasks[i] are set in the ECU cache mask.
   */
  JMenuItem[] cacheBtns = null;
  int[] cacheMasks = null;

  // layout of menus
  JMenuItem miOpen;
  JMenuItem miExport;
  JMenuItem miSave;
  JMenuItem miSaveAs;
  JMenuItem miClose;
  JMenuItem miExit;
  JMenuItem miCut;
  JMenuItem miCopy;
  JMenuItem miPaste;
  JMenuItem miDefaultProperties;
  JMenuItem miProperties;
  JMenuItem miOptions;
  JMenu displayMenu;
  JRadioButtonMenuItem miBlank;
  JRadioButtonMenuItem miGraph;
  JMenuItem miScale;
  JMenuItem miValues;
  JMenuItem miAutoFrame;
  JMenuItem miSmoothRPM;
  JMenuItem miNormalizeTime;
  JMenuItem miNormalizeRPM;
  JMenuItem miClipStart;
  JMenuItem miClipEnd;
  CapturePanel capturePanel;
  JMenu mECU;  // title shows whether a config is loaded
  JMenuItem miOffline;
  JMenuItem miStream;
  JMenuItem miCapture;
  JMenuItem miTiming;
  JMenuItem miFuel;
  JMenuItem miMAFComp;
  JMenuItem miRPMs;
  JMenuItem miTPS;
  JMenuItem miALS;
  JMenuItem miKnock;
  JMenuItem miN2O;
  JMenuItem miDash;
  JMenuItem miMisc;
  JMenuItem miDTC;
  JMenuItem miECULoad;
  JMenuItem miECUSave;
  JMenuItem miClear;
  JMenuItem miLoadAll;
  JMenuItem miPush;
  JMenuItem miCapturedValues;

  public void componentHidden(ComponentEvent event) {}

  /**
   * Saves the location on every move, with no activated check, so moves made during startup are
   * stored too.
   */
  public void componentMoved(ComponentEvent event) {
    Environment.setLastFrameLocation(getLocation());
  }

  public void componentResized(ComponentEvent event) {
    if (!activated) {
      return;
    }

    // getSize returns a fresh Dimension, so adding adjSize here does not alter the frame, and the
    // same object can be kept as lastSize.
    Dimension size = getSize();
    if (adjSize != null) {
      size.width += adjSize.width;
      size.height += adjSize.height;
    }
    // Dimension.equals compares width and height and returns false for a null lastSize, so
    // Environment is written only when the adjusted size has changed.
    if (!size.equals(lastSize)) {
      Environment.setLastFrameSize(size);
      lastSize = size;
    }
  }

  public void componentShown(ComponentEvent event) {}

  private Component buildSPanel() {
    JPanel sPanel = new JPanel();
    sPanel.setLayout(new BoxLayout(sPanel, BoxLayout.X_AXIS));
    sPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                          BorderFactory.createEmptyBorder(2,2,2,2)));

    // Kept in a field because doMenuAction routes the Capture item to this panel rather than to
    // the handler.
    capturePanel = new CapturePanel(this);
    sPanel.add(capturePanel);
    sPanel.add(Box.createHorizontalStrut(5));

    LED led = new LED();
    // No reference to the LEDManager is kept here; it is constructed with the LED and then
    // dropped.
    new LEDManager(led);
    sPanel.add(led);

    return sPanel;
  }

  private Component buildCPanel() {
    cLayout = new CardLayout();
    cPanel = new JPanel(cLayout);
    blankPanel = new JPanel();
    gphPanel = new GraphPanel();
    // These card names are the keys that showGraphPanel and showBlankPanel pass to cLayout.show,
    // so they must match exactly.
    cPanel.add(gphPanel, "GraphPanel");
    cPanel.add(blankPanel, "BlankPanel");
    cLayout.show(cPanel, "GraphPanel");

    return cPanel;
  }

  private Component buildMenu() {
    // Shared listener that routes the plain command items to doMenuAction. Cut, Copy and Paste get
    // no listener, and the clip items and display radio items use their own.
    ActionListener menuActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        doMenuAction(event);
      }
    };

    JMenuBar mb = new JMenuBar();

    JMenu mFile = new JMenu("File");
    mFile.setMnemonic('F');
    miOpen = addMenuItem("Open...", true, mFile);
    miOpen.setMnemonic('O');
    miOpen.addActionListener(menuActionListener);
    miExport = addMenuItem("Export...", false, mFile);
    miExport.setMnemonic('E');
    miExport.addActionListener(menuActionListener);
    miSave = addMenuItem("Save", false, mFile);
    miSave.setMnemonic('S');
    miSave.addActionListener(menuActionListener);
    miSaveAs = addMenuItem("Save As...", false, mFile);
    miSaveAs.setMnemonic('A');
    miSaveAs.addActionListener(menuActionListener);
    miClose = addMenuItem("Close", false, mFile);
    miClose.setMnemonic('C');
    miClose.addActionListener(menuActionListener);
    miExit = addMenuItem("Exit", true, mFile);
    miExit.setMnemonic('x');
    miExit.addActionListener(menuActionListener);

    // Enabled states are recomputed every time the File menu opens. Save also needs a dataset
    // filename, so data without one offers only Save As.
    mFile.addMenuListener(new MenuListener() {
      public void menuSelected(MenuEvent event) {
        boolean streaming = Environment.getECU().isStreaming();
        boolean hasData = Dataset.getInstance().hasData();

        miOpen.setEnabled(!streaming);
        miExport.setEnabled(!streaming && hasData);
        miSave.setEnabled(!streaming && hasData && Dataset.getInstance().getFilename() != null);
        miSaveAs.setEnabled(!streaming && hasData);
        miClose.setEnabled(!streaming && hasData);
      }
      public void menuDeselected(MenuEvent event) {}
      public void menuCanceled(MenuEvent event) {}
    });

    mb.add(mFile);

    JMenu mEdit = new JMenu("Edit");
    mEdit.setMnemonic('E');
    miCut = addMenuItem("Cut", false, mEdit);
    miCopy = addMenuItem("Copy", false, mEdit);
    miPaste = addMenuItem("Paste", false, mEdit);
    mEdit.addSeparator();
    miProperties = addMenuItem("Notes...", true, mEdit);
    miProperties.setMnemonic('N');
    miProperties.addActionListener(menuActionListener);
    miDefaultProperties = addMenuItem("Default notes...", true, mEdit);
    miDefaultProperties.setMnemonic('D');
    miDefaultProperties.addActionListener(menuActionListener);
    miOptions = addMenuItem("Options", true, mEdit);
    miOptions.setMnemonic('O');
    miOptions.addActionListener(menuActionListener);

    mb.add(mEdit);

    // Notes, Default notes and Options are disabled while streaming. Cut, Copy and Paste are
    // created disabled and this listener never enables them.
    mEdit.addMenuListener(new MenuListener() {
      public void menuSelected(MenuEvent event) {
        boolean streaming = Environment.getECU().isStreaming();
        miProperties.setEnabled(!streaming);
        miDefaultProperties.setEnabled(!streaming);
        miOptions.setEnabled(!streaming);
      }
      public void menuDeselected(MenuEvent event) {}
      public void menuCanceled(MenuEvent event) {}
    });

    displayMenu = new JMenu("Display");
    displayMenu.setMnemonic('D');
    ButtonGroup group = new ButtonGroup();
    miGraph = addRadioMenuItem("Graph", true, displayMenu);
    miGraph.setMnemonic('G');
    miBlank = addRadioMenuItem("Blank", true, displayMenu);
    miBlank.setMnemonic('B');
    group.add(miGraph);
    group.add(miBlank);

    ActionListener displayActionListener = new ActionListener() {
      // Starts as miGraph to match the default selection made after the menu is built. Otherwise
      // the first switch to Blank would skip turning the graph off.
      Object lastSelected = miGraph;  // initialize to graph panel

      public void actionPerformed(ActionEvent event) {
        // Clicking the radio item that is already selected still fires an action; returning here
        // keeps turnOn from being called again on the graph.
        if (lastSelected == event.getSource()) {
          return;
        }

        // Handles the view being left before the new card is shown: leaving Graph calls turnOff
        // first.
        removeOldBtns();

        if (event.getSource() == miGraph) {
          showGraphPanel();
        }
        else if (event.getSource() == miBlank) {
          showBlankPanel();
        }

        lastSelected = event.getSource();
      }

      private void removeOldBtns() {
        if (lastSelected == miGraph) {
          hideGraphPanel();
        }
      }
    };

    miBlank.addActionListener(displayActionListener);
    miGraph.addActionListener(displayActionListener);

    displayMenu.addSeparator();
    miScale = addMenuItem("Scale...", true, displayMenu);
    miScale.setMnemonic('S');
    miScale.addActionListener(menuActionListener);
    miValues = addMenuItem("Values...", true, displayMenu);
    miValues.setMnemonic('V');
    miValues.addActionListener(menuActionListener);
    // Swing does not fire accelerators for disabled items, and enabled states here are refreshed
    // only when the Display menu opens. F4 therefore follows the state set the last time the menu
    // was shown.
    miValues.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));

    displayMenu.addSeparator();
    miAutoFrame = addMenuItem("Autoframe", true, displayMenu);
    miAutoFrame.setMnemonic('A');
    miAutoFrame.addActionListener(menuActionListener);
    miSmoothRPM = addMenuItem("Smooth RPM", true, displayMenu);
    miSmoothRPM.setMnemonic('S');
    miSmoothRPM.addActionListener(menuActionListener);
    miNormalizeTime = addMenuItem("Normalize time", true, displayMenu);
    miNormalizeTime.setMnemonic('m');
    miNormalizeTime.addActionListener(menuActionListener);
    miNormalizeRPM = addMenuItem("Normalize RPM", true, displayMenu);
    miNormalizeRPM.setMnemonic('r');
    miNormalizeRPM.addActionListener(menuActionListener);
    miClipStart = addMenuItem("Clip to start", true, displayMenu);
    // Ctrl+Shift+Left. Both clip items call the graph panel directly rather than going through
    // doMenuAction, so they skip its focus request and repaint.
    miClipStart.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK));
    miClipStart.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        gphPanel.deleteToStart();
      }
    });
    miClipEnd = addMenuItem("Clip to end", true, displayMenu);
    miClipEnd.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK));
    miClipEnd.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        gphPanel.deleteToEnd();
      }
    });

// set default display
    miGraph.setSelected(true);
    // Needs cLayout, cPanel and gphPanel to exist already, so the constructor builds the centre
    // panel before the menu.
    showGraphPanel();

    displayMenu.addMenuListener(new MenuListener() {
      public void menuSelected(MenuEvent event) {
        boolean streaming = Environment.getECU().isStreaming();
        // Data presence for this menu comes from Calcset, while the File menu asks Dataset.
        boolean hasData = Calcset.getInstance().hasData();
        boolean isNormalized = Dataset.getInstance().isTimeNormalized() ||
                               Dataset.getInstance().isRPMNormalized();
        boolean graphMode = gphPanel.isOn();
        // With the graph shown, data present and no streaming, calcSelected is true. Once time or
        // RPM is normalized, both normalize items stay disabled while the other calc items remain
        // available.
        boolean calcSelected = graphMode && hasData && !streaming;
        boolean graphScalable = graphMode && !streaming;

        miScale.setEnabled(graphScalable);
        miValues.setEnabled(graphScalable);

        miAutoFrame.setEnabled(calcSelected);
        miSmoothRPM.setEnabled(calcSelected);
        miNormalizeTime.setEnabled(calcSelected && !isNormalized);
        miNormalizeRPM.setEnabled(calcSelected && !isNormalized);
        miClipStart.setEnabled(calcSelected);
        miClipEnd.setEnabled(calcSelected);
      }
      public void menuDeselected(MenuEvent event) {}
      public void menuCanceled(MenuEvent event) {}
    });

    mb.add(displayMenu);

    // Assigned both to the field, which datasetChanged and ecuChanged relabel, and to a local of
    // the same name used for the rest of the method.
    JMenu mECU = this.mECU = new JMenu("ECU");
    mECU.setMnemonic('C');
    // Labelled Online at build time; the ECU menu listener relabels it from ECU state each time
    // the menu opens.
    miOffline = addMenuItem("Online", true, mECU);
    miOffline.setMnemonic('O');
    miOffline.addActionListener(menuActionListener);
    mECU.addSeparator();
    miTiming = addMenuItem("Timing...", true, mECU);
    miTiming.setMnemonic('T');
    miTiming.addActionListener(menuActionListener);
    miTiming.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
    miFuel = addMenuItem("Fuel...", true, mECU);
    miFuel.setMnemonic('F');
    miFuel.addActionListener(menuActionListener);
    miFuel.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
    miMAFComp = addMenuItem("Airflow...", true, mECU);
    miMAFComp.setMnemonic('A');
    miMAFComp.addActionListener(menuActionListener);
    miRPMs = addMenuItem("RPMs...", true, mECU);
    miRPMs.setMnemonic('R');
    miRPMs.addActionListener(menuActionListener);
    miTPS = addMenuItem("TPS...", true, mECU);
    miTPS.setMnemonic('P');
    miTPS.addActionListener(menuActionListener);
    miALS = addMenuItem("Antilag...", true, mECU);
    miALS.setMnemonic('l');
    miALS.addActionListener(menuActionListener);
    miKnock = addMenuItem("Knock...", true, mECU);
    miKnock.setMnemonic('K');
    miKnock.addActionListener(menuActionListener);
    miN2O = addMenuItem("Nitrous...", true, mECU);
    miN2O.setMnemonic('N');
    miN2O.addActionListener(menuActionListener);
    miDash = addMenuItem("Dash...", true, mECU);
    miDash.setMnemonic('h');
    miDash.addActionListener(menuActionListener);
    miMisc = addMenuItem("Miscellaneous...", true, mECU);
    miMisc.setMnemonic('M');
    miMisc.addActionListener(menuActionListener);
    miDTC = addMenuItem("DTCs...", true, mECU);
    miDTC.setMnemonic('D');
    miDTC.addActionListener(menuActionListener);

    // cache mask bits checked to italicize items whose data is not cached
    addCacheBtn(miTiming, 2);
    addCacheBtn(miFuel, 1);
    addCacheBtn(miMAFComp, 32);
    addCacheBtn(miRPMs, 136);
    addCacheBtn(miTPS, 1024);
    addCacheBtn(miALS, 64);
    addCacheBtn(miKnock, 4096);
    addCacheBtn(miN2O, 8192);
    addCacheBtn(miDash, 512);
    addCacheBtn(miMisc, 2052);

    mECU.addSeparator();

    JMenu mLoadSave = new JMenu("Load/Save");
    miECULoad = addMenuItem("Load from disk...", true, mLoadSave);
    miECULoad.addActionListener(menuActionListener);
    miECUSave = addMenuItem("Save to disk...", true, mLoadSave);
    miECUSave.addActionListener(menuActionListener);
    miClear = addMenuItem("Clear loaded config", true, mLoadSave);
    miClear.addActionListener(menuActionListener);
    miLoadAll = addMenuItem("Load from ECU", true, mLoadSave);
    miLoadAll.addActionListener(menuActionListener);
    miPush = addMenuItem("Save to ECU", true, mLoadSave);
    miPush.addActionListener(menuActionListener);
    mECU.add(mLoadSave);

    miStream = addMenuItem("Stream On", true, mECU);
    miStream.setMnemonic('S');
    miStream.addActionListener(menuActionListener);
    miCapture = addMenuItem("Capture", true, mECU);
    miCapture.setMnemonic('C');
    miCapture.addActionListener(menuActionListener);
    miCapture.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
    miCapturedValues = addMenuItem("Captured values...", true, mECU);
    miCapturedValues.setMnemonic('v');
    miCapturedValues.addActionListener(menuActionListener);
    miCapturedValues.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));

    mECU.addMenuListener(new MenuListener() {
      // Fonts are derived lazily on first open from miOffline. That item is never given the italic
      // font, so the upright font comes from a plain item.
      Font standardFont = null;
      Font italicFont = null;

      public void menuSelected(MenuEvent event) {
        if (standardFont == null) {
          standardFont = miOffline.getFont();
          italicFont = standardFont.deriveFont(Font.ITALIC);
        }
        // Every tracked item is reset to upright first, so italics from an earlier opening do not
        // remain once its data is cached.
        miTiming.setFont(standardFont);
        miFuel.setFont(standardFont);
        miMAFComp.setFont(standardFont);
        miRPMs.setFont(standardFont);
        miTPS.setFont(standardFont);
        miALS.setFont(standardFont);
        miKnock.setFont(standardFont);
        miN2O.setFont(standardFont);
        miDash.setFont(standardFont);
        miMisc.setFont(standardFont);
        miDTC.setFont(standardFont);

        ECU ecu = Environment.getECU();
        // While streaming, only the online, stream and capture toggles stay usable, relabelled as
        // the actions that end those states.
        if (ecu.isStreaming()) {
          miOffline.setText("Offline");
          miOffline.setEnabled(true);
          miStream.setText("Stream Off");
          miStream.setEnabled(true);
          miCapture.setText("Stop");
          miCapture.setEnabled(true);

          miTiming.setEnabled(false);
          miFuel.setEnabled(false);
          miMAFComp.setEnabled(false);
          miRPMs.setEnabled(false);
          miTPS.setEnabled(false);
          miALS.setEnabled(false);
          miKnock.setEnabled(false);
          miN2O.setEnabled(false);
          miDash.setEnabled(false);
          miMisc.setEnabled(false);
          miDTC.setEnabled(false);
          miECULoad.setEnabled(false);
          miECUSave.setEnabled(false);
          miClear.setEnabled(false);
          miLoadAll.setEnabled(false);
          miPush.setEnabled(false);
          miCapturedValues.setEnabled(false);
        }
        else {
          boolean online = ecu.isOnline();
          boolean hasCacheData = ecu.hasCacheData();
          boolean hasLoadedECU = ecu.isLoadedData();

          if (!online) {
            miOffline.setText("Online");
            miOffline.setEnabled(true);
          }
          else {
            miOffline.setText("Offline");
            miOffline.setEnabled(true);
          }
          miStream.setText("Stream On");
          miStream.setEnabled(true);
          miCapture.setText("Capture");
          miCapture.setEnabled(true);

          miTiming.setEnabled(true);
          miFuel.setEnabled(true);
          miMAFComp.setEnabled(true);
          miRPMs.setEnabled(true);
          miTPS.setEnabled(true);
          miALS.setEnabled(true);
          miKnock.setEnabled(true);
          miN2O.setEnabled(true);
          miDash.setEnabled(true);
          miMisc.setEnabled(true);
          miDTC.setEnabled(true);
          miECULoad.setEnabled(true);
          // Save to disk needs cached data; Clear and Save to ECU need a loaded config.
          miECUSave.setEnabled(hasCacheData);
          miClear.setEnabled(hasLoadedECU);
          miLoadAll.setEnabled(true);
          miPush.setEnabled(hasLoadedECU);
          miCapturedValues.setEnabled(true);

          // The loop needs addCacheBtn to have run during buildMenu; otherwise cacheBtns would be
          // null.
          if (hasCacheData) {
            int cacheMask = ecu.getCacheMask();
            for (int index = 0; index < cacheBtns.length; ++index) {
              if ((cacheMask & cacheMasks[index]) == 0) {
                cacheBtns[index].setFont(italicFont);
              }
            }
          }
        }
      }
      public void menuDeselected(MenuEvent event) {}
      public void menuCanceled(MenuEvent event) {}
    });

    mb.add(mECU);

    return mb;
  }

  /**
   * Grows both arrays by one slot per call and copies the old contents. The ten calls in buildMenu
   * leave two arrays of length ten with matching indices.
   */
  private void addCacheBtn(JMenuItem mi, int mask) {
    if (cacheBtns == null) {
      cacheBtns = new JMenuItem[1];
      cacheMasks = new int[1];
    }
    else {
      JMenuItem[] new_mia = new JMenuItem[cacheBtns.length + 1];
      int[] new_msk = new int[cacheBtns.length + 1];
      System.arraycopy(cacheBtns, 0, new_mia, 0, cacheBtns.length);
      System.arraycopy(cacheMasks, 0, new_msk, 0, cacheBtns.length);
      cacheBtns = new_mia;
      cacheMasks = new_msk;
    }
    cacheBtns[cacheBtns.length - 1] = mi;
    cacheMasks[cacheMasks.length - 1] = mask;
  }

  /**
   * turnOn runs on every switch back to the graph and pairs with the turnOff in hideGraphPanel.
   */
  private void showGraphPanel() {
    cLayout.show(cPanel, "GraphPanel");
    gphPanel.turnOn();
  }

  private void hideGraphPanel() {
    gphPanel.turnOff();
  }

  private void showBlankPanel() {
    cLayout.show(cPanel, "BlankPanel");
  }

  private void hideBlankPanel() {
  }

  private static JMenuItem addMenuItem(String text, boolean enabled, JMenu menu) {
    JMenuItem mi = createMenuItem(text, enabled);
    menu.add(mi);
    return mi;
  }

  private static JMenuItem createMenuItem(String text, boolean enabled) {
    JMenuItem mi = new JMenuItem(text);
    mi.setEnabled(enabled);
    return mi;
  }

  private static JRadioButtonMenuItem addRadioMenuItem(String text, boolean enabled, JMenu menu) {
    JRadioButtonMenuItem mi = new JRadioButtonMenuItem(text);
    mi.setEnabled(enabled);
    menu.add(mi);
    return mi;
  }

  private void doMenuAction(ActionEvent e) {
    // Compares the source by identity against the item fields and runs at most one branch. Items
    // with their own listeners, such as the clip items, never arrive here.
    Object source = e.getSource();

// FILE MENU
    if (source == miOpen) {
      handler.doFileOpen();
      System.gc();
    }
    else if (source == miExport) {
      handler.doFileExport();
    }
    else if (source == miSave) {
      handler.doFileSave();
    }
    else if (source == miSaveAs) {
      handler.doFileSaveAs();
    }
    else if (source == miClose) {
      // Close resets the Dataset singleton directly, without the handler.
      Dataset.getInstance().reset();
      System.gc();
    }
    else if (source == miExit) {
      // Exit ends the VM at once, so the focus request and repaint below never run for it, and
      // windowClosing's hide and dispose are skipped.
      System.exit(0);
    }

// ECU MENU
    else if (source == miOffline) {
      handler.doOffline();
    }
    else if (source == miStream) {
      handler.doStream();
    }
    else if (source == miCapture) {
      capturePanel.toggleCapture();
    }
    else if (source == miTiming) {
      handler.doTiming();
    }
    else if (source == miFuel) {
      handler.doFuel();
    }
    else if (source == miMAFComp) {
      handler.doMAFComp();
    }
    else if (source == miRPMs) {
      handler.doRPMs();
    }
    else if (source == miTPS) {
      handler.doTPS();
    }
    else if (source == miALS) {
      handler.doALS();
    }
    else if (source == miKnock) {
      handler.doKnock();
    }
    else if (source == miN2O) {
      handler.doN2O();
    }
    else if (source == miDash) {
      handler.doDash();
    }
    else if (source == miMisc) {
      handler.doMisc();
    }
    else if (source == miDTC) {
      handler.doDTC();
    }
    else if (source == miECULoad) {
      handler.doECULoad();
    }
    else if (source == miECUSave) {
      handler.doECUSave();
    }
    else if (source == miClear) {
      Environment.getECU().resetLoadedData();
    }
    else if (source == miLoadAll) {
      handler.doLoadAllECU();
    }
    else if (source == miPush) {
      handler.doCachePush();
    }
    else if (source == miCapturedValues) {
      handler.doCapturedValues();
    }

// DISPLAY MENU
    else if (source == miScale) {
      // Scale and Options are handed the graph panel they act on.
      handler.doScale(gphPanel);
    }
    else if (source == miValues) {
      handler.doValues();
    }
    else if (source == miAutoFrame) {
      handler.doAutoFrame();
    }
    else if (source == miSmoothRPM) {
      handler.doSmoothRPM();
    }
    else if (source == miNormalizeTime) {
      handler.doNormalizeTime();
    }
    else if (source == miNormalizeRPM) {
      handler.doNormalizeRPM();
    }

// EDIT MENU
    else if (source == miDefaultProperties) {
      handler.doDefaultProperties();
    }
    else if (source == miProperties) {
      handler.doProperties();
    }
    else if (source == miOptions) {
      handler.doOptions(gphPanel);
    }

    // Runs after every item that reaches this method, matched or not, returning focus to the root
    // pane and redrawing the frame.
    getRootPane().requestDefaultFocus();
    repaint();
  }

  /**
   * Capture start and stop switch between the blank and graph cards only when blank-on-capture
   * is set, and capture stop only back to a graph the user chose.
   * A filename update refreshes the title. The ECU menu title is updated on every dataset event,
   * whatever its ID.
   */
  public void datasetChanged(DatasetEvent event) {
    if (event.getID() == DatasetEvent.CAPTURE_START) {
      if (Environment.getBlankOnCapture()) {
        showBlankPanel();
      }
    }
    else if (event.getID() == DatasetEvent.CAPTURE_STOP) {
      if (Environment.getBlankOnCapture() && miGraph.isSelected()) {
        showGraphPanel();
      }
    }
    else if (event.getID() == DatasetEvent.FILENAME_UPDATE) {
      resetTitle();
    }

    // Runs for every event ID, after any branch above, so the ECU menu label tracks loaded-config
    // state.
    if (Environment.getECU().isLoadedData()) {
      mECU.setText("ECU/Logfile");
    }
    else {
      mECU.setText("ECU");
    }
  }

  public void ecuChanged(ECUEvent event) {
    // Any ECU event refreshes the title, then relabels the ECU menu to show whether a loaded
    // config is present.
    resetTitle();

    if (Environment.getECU().isLoadedData()) {
      mECU.setText("ECU/Logfile");
    }
    else {
      mECU.setText("ECU");
    }
  }

  void resetTitle() {
    String filename = Dataset.getInstance().getFilename();

    // With no open file, the build-date constant takes the filename's place after the fixed
    // prefix.
    if (filename == null) {
      filename = BUILDDATE;
    }

    setTitle("DSMLink v2.05- " + filename);
  }

  public MainFrameJFC() {
    JPanel mainPanel = new JPanel(new BorderLayout());
    // The south and centre panels are built before the menu because buildMenu calls
    // showGraphPanel. The menu bar is placed NORTH in a nested panel rather than set with
    // setJMenuBar.
    mainPanel.add(BorderLayout.SOUTH, buildSPanel());
    mainPanel.add(BorderLayout.CENTER, buildCPanel());
    mainPanel.add(BorderLayout.NORTH, buildMenu());

    Container bp = getContentPane();
    bp.add(BorderLayout.CENTER, mainPanel);

    resetTitle();
    // pack lays out the components, and the stored size then replaces the packed size.
    pack();

// reset the frame size and location from the last session
    lastSize = Environment.getLastFrameSize();
    setSize(lastSize);
    setLocation(Environment.getLastFrameLocation());

    addWindowListener(new WindowAdapter() {
      // Closing the window hides and disposes the frame, then exits the whole application.
      public void windowClosing(WindowEvent e) {
        setVisible(false);
        dispose();
        System.exit(0);
      }
    });

    // Listeners are registered after the panels and menu exist, since their handlers touch mECU,
    // miGraph and the card layout.
    Dataset.getInstance().addDatasetListener(this);
    Environment.getECU().addECUListener(this);
    addComponentListener(this);

    addWindowListener(new WindowAdapter() {
      public void windowActivated(WindowEvent event) {
        // On the first activation only, compares the reported size with the restored one to
        // compute adjSize, then sets activated so componentResized starts saving.
        if (!activated) {
          Dimension size = getSize();
          // If the sizes match, adjSize stays null and saved sizes are stored unadjusted.
          if (!size.equals(lastSize)) {
            adjSize = new Dimension(lastSize.width - size.width, lastSize.height - size.height);
          }

          activated = true;
        }
      }
    });
  }
}
