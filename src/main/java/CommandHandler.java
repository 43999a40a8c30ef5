/*
 * Carries out the main window's menu commands on a daemon thread. File and ECU commands pick a
 * path through a file chooser and pass it to the Dataset or ECU singletons. Dialog commands copy
 * settings from Environment or Dataset into a dialog and write them back only when it closes with
 * OK. Device commands each create one command thread the first time they are used and call doWork
 * on it. All command methods and the run loop lock this handler, so commands never overlap. The
 * run loop sleeps in wait(), which releases that lock, and when woken it runs the queued Entry
 * objects in order and then empties the queue.
 */
import data.Calcset;
import data.Datablock;
import data.Dataset;
import data.DisplayDesc;
import data.Environment;
import data.Formatter;

import java.awt.Component;
import java.awt.Cursor;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * CommandHandler handles all commands to the Command Menu
 * operations.
 */
class CommandHandler extends Thread
{
    // files
    CommonChooser                       exportFileChooser = new CommonChooser();
    /**
     * Both dataset open and save-as use this chooser, limited to the dataset filter, and ECU load
     * and save share the next chooser.
     */
    CommonChooser                       openSaveFileChooser = new CommonChooser(CommonFileInfo.datFilter);
    CommonChooser                       ecuLoadSaveFileChooser = new CommonChooser(CommonFileInfo.ecuFilter);

    // dialogs
    CommentsDialog                      commentsDialog;
    /**
     * Each dialog is built the first time its command runs and is reused on later calls.
     */
    OptionsDialog                       optionsDialog;
    CommentsDialog                      defCommentsDialog;
    /**
     * Each command thread here and below starts null and is created the first time its do method
     * runs; later calls reuse the same instance and call doWork on it again.
     */
    DTCCommandThread                    dtcCommandThread = null;
    ScaleDialog                         scaleDialog;

    // commands
    ValuesCommandThread                 valuesCommandThread = null;
    ECUDataCommandThread                ecuDataCommandThread = null;
    TimingCommandThread                 timingCommandThread = null;
    FuelCommandThread                   fuelCommandThread = null;
    MAFCompCommandThread                mafCompCommandThread = null;
    /**
     * These four hold anonymous CommandThread subclasses whose getData performs the whole command.
     */
    CommandThread                       offlineCommandThread = null;
    CommandThread                       loadAllCommandThread = null;
    CommandThread                       pushCommandThread = null;
    CommandThread                       streamCommandThread = null;
    RPMSCommandThread                   rpmsCommandThread = null;
    TPSCommandThread                    tpsCommandThread = null;
    ALSCommandThread                    alsCommandThread = null;
    KnockCommandThread                  knockCommandThread = null;
    N2OCommandThread                    n2oCommandThread = null;
    DashCommandThread                   dashCommandThread = null;
    MiscCommandThread                   miscCommandThread = null;

    // cursors
    protected Cursor                    waitCursor;
    /**
     * Both cursors are created once in the constructor from the predefined AWT cursors.
     */
    protected Cursor                    defaultCursor;

    // misc
    protected MainFrameJFC              parentFrame;


    // operations issued to a subpane are queued onto pendingQ and executed strictly
    // in order.

    private interface subroutine
    {
        /**
         * The run loop calls this with the parameter table stored in the same entry.
         */
        public void callMe(Hashtable parms);
    }

    /**
     * Base for queued operations: the run loop casts every pendingQ element to Entry, so anything
     * else in the queue fails with a ClassCastException.
     */
    private abstract class Entry implements subroutine
    {
        Hashtable parms;
        public abstract void callMe(Hashtable parms);

        public Entry()
        {
            // Entries made with the no-argument constructor receive null as their parameter table.
            parms = null;
        }

        public Entry(Hashtable parms)
        {
            this.parms = parms;
        }
    }

    /**
     * Code that adds to this queue should hold this handler's monitor and then notify, because
     * after each pass the run loop empties the whole vector.
     */
    protected Vector pendingQ = new Vector();


    /**
     * Writes the calculated data as comma-separated text: first a header row, then one row per
     * data block. Each row is the timestamp followed by one formatted value per display
     * descriptor. For descriptors A in rpm and B in psi, the header is "Timestamp (us),A (rpm),B
     * (psi)". Cancelling the chooser or getting no file returns without writing anything.
     */
    synchronized void doFileExport()
    {
        BufferedWriter bw = null;
        try
        {
            if (!exportFileChooser.doChooser(parentFrame, "Export", CommonFileInfo.exportDirUpdater))
                return;
            
            File f = exportFileChooser.getSelectedFile();
            if (f == null)
                return;

            DisplayDesc[] descs = Calcset.getInstance().getDisplayDescs();
            Vector vc = Calcset.getInstance().getDatablocks();

            bw = new BufferedWriter(new FileWriter(f));
            StringBuffer line = new StringBuffer();
            int i;

            // header
            line.append("Timestamp (us)");
            // A separator goes after the timestamp column only when other columns follow, so an
            // empty descriptor list gives a header with no trailing comma.
            if (descs.length > 0)
                line.append(',');

            for (i = 0; i < descs.length; i++)
            {
                line.append(descs[i].getName());
                line.append(" (");
                line.append(descs[i].getUnits());
                line.append(')');
                
                // The comma is left out after the last column, so the row has no trailing
                // separator.
                if (i < descs.length-1)
                    line.append(',');
            }

            bw.write(line.toString());
            bw.newLine();
            
            for (i = 0; i < vc.size(); ++i)
            {
                Datablock b = (Datablock)vc.elementAt(i);

                // Blocks of type 2 produce no output row; only the other blocks are written.
                if (b.getType() == 2)
                {
                    // error
                }
                
                else
                {
                    // data
                    float data[] = b.getValues();

                    // One buffer is reused for every row, so it must be cleared of the header or
                    // the previous row first.
                    line.setLength(0);
                    // Element 0 of the values array is the timestamp, formatted with no decimals;
                    // descriptor j reads element j+1, so each block needs at least descs.length+1
                    // values.
                    line.append(Formatter.format(data[0], 0));

                    if (descs.length > 0)
                        line.append(',');

                    for (int j = 0; j < descs.length; j++)
                    {
                        line.append(descs[j].getDisplayString(data[j+1]));
                        if (j < descs.length-1)
                            line.append(',');
                    }
                    
                    bw.write(line.toString());
                    bw.newLine();
                }
            }

            bw.close();
        }
        
        catch (Throwable t)
        {
            // Any failure is shown in a dialog, and the file keeps whatever rows were written
            // before the failure.
            JOptionPane.showMessageDialog(parentFrame, "Failed: " + t, "FAILED", JOptionPane.ERROR_MESSAGE);
        }

        finally
        {
            // This close handles the failure path; on success the writer is already closed, and
            // closing it again has no effect.
            try { if (bw != null) bw.close(); } catch (Throwable t) {}
        }
    }

    /**
     * Loads the chosen dataset file into the Dataset singleton by path; cancelling or choosing no
     * file returns without loading anything.
     */
    synchronized void doFileOpen()
    {
        try
        {
            if (!openSaveFileChooser.doChooser(parentFrame, JFileChooser.OPEN_DIALOG, CommonFileInfo.lastDirUpdater))
                return;
            
            File f = openSaveFileChooser.getSelectedFile();
            if (f == null)
                return;

            Dataset.getInstance().load(f.getPath());
        }
        
        catch (Throwable t)
        {
            JOptionPane.showMessageDialog(parentFrame, "Failed: " + t, "FAILED", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same flow as opening, but uses the save dialog and writes the dataset to the chosen path.
     */
    synchronized void doFileSaveAs()
    {
        try
        {
            if (!openSaveFileChooser.doChooser(parentFrame, JFileChooser.SAVE_DIALOG, CommonFileInfo.lastDirUpdater))
                return;
            
            File f = openSaveFileChooser.getSelectedFile();
            if (f == null)
                return;
                
            Dataset.getInstance().saveAs(f.getPath());
        }
        
        catch (Throwable t)
        {
            JOptionPane.showMessageDialog(parentFrame, "Failed: " + t, "FAILED", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Saves to the dataset's current location without showing a chooser.
     */
    synchronized void doFileSave()
    {
        try
        {
            Dataset.getInstance().save();
        }
        
        catch (Throwable t)
        {
            JOptionPane.showMessageDialog(parentFrame, "Failed: " + t, "FAILED", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Loads ECU configuration from the chosen file through the same chooser flow used for
     * datasets.
     */
    synchronized void doECULoad()
    {
        try
        {
            if (!ecuLoadSaveFileChooser.doChooser(parentFrame, JFileChooser.OPEN_DIALOG, CommonFileInfo.lastDirUpdater))
                return;
            
            File f = ecuLoadSaveFileChooser.getSelectedFile();
            if (f == null)
                return;
                
            Environment.getECU().load(f.getPath());
        }
        
        catch (Throwable t)
        {
            JOptionPane.showMessageDialog(parentFrame, "Failed: " + t, "FAILED", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Writes the ECU configuration to a file chosen in the save dialog.
     */
    synchronized void doECUSave()
    {
        try
        {
            if (!ecuLoadSaveFileChooser.doChooser(parentFrame, JFileChooser.SAVE_DIALOG, CommonFileInfo.lastDirUpdater))
                return;
            
            File f = ecuLoadSaveFileChooser.getSelectedFile();
            if (f == null)
                return;
                
            Environment.getECU().saveAs(f.getPath());
        }
        
        catch (Throwable t)
        {
            JOptionPane.showMessageDialog(parentFrame, "Failed: " + t, "FAILED", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Shows the dataset's comment and creation time, and writes back only the comment.
     */
    synchronized void doProperties()
    {
        if (commentsDialog == null)
            commentsDialog = new CommentsDialog(parentFrame, false);
    
        try
        {
            commentsDialog.setComments(Dataset.getInstance().getComment());
            commentsDialog.setCreateTime(Dataset.getInstance().getCreateTime());
    
            commentsDialog.show();
        
            // The close value is read straight after show, so show must return only once the
            // dialog has closed.
            if (commentsDialog.getCloseValue() != JOptionPane.OK_OPTION)
                return;
            
            Dataset.getInstance().setComment(commentsDialog.getComments());
        }

        catch (Throwable t)
        {
            JOptionPane.showMessageDialog(parentFrame, "Failed: " + t, "FAILED", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Copies Environment settings into the options dialog and writes them all back only on OK. It
     * then clears the calculated display set if any vehicle setting changed, applies the update
     * intervals to the graph panel and takes the ECU offline if the port selection changed.
     */
    synchronized void doOptions(GraphPanel gp)
    {
        if (optionsDialog == null)
            optionsDialog = new OptionsDialog(parentFrame);
    
        try
        {
            // These snapshots are compared with the dialog's values after OK, to detect changes
            // that make the calculated values out of date.
            String oldinj, oldfsg, oldsz, oldm, oldw, olda, oldr, oldloss, oldpid, oldptype;
            boolean oldfwd;

            optionsDialog.setAutoframeOnCapture(Environment.getAutoframeOnCapture());
            optionsDialog.setAutoNotesOnCapture(Environment.getAutoNotesOnCapture());
            optionsDialog.setAutoECUCache(Environment.getAutoECUCache());
            optionsDialog.setBlankOnCapture(Environment.getBlankOnCapture());
            optionsDialog.setAutoFilenameOnCapture(Environment.getAutoFilenameOnCapture());

            optionsDialog.setFwdCar(Environment.getFwdCar());

            oldinj  = Environment.getInjectorSize();
            oldsz   = Environment.getDeadTime();
            oldfsg  = Environment.getFuelSG();
            oldm    = Environment.getVehicleMass();
            // When metric options are off, the mass is shown in pounds: 1000 becomes 1000 *
            // 2.20462 = 2204.62 before formatting with no decimals. oldm then holds the pound
            // text, so the later comparison uses the same units as the dialog.
            if (!Environment.doMetricOptions())
            {
                // show the mass in pounds
                Float mval = new Float(Environment.getVehicleMassFloat() * 2.20462f);
                oldm = Formatter.format(mval.floatValue(), 0);
            }
            
            oldw    = Environment.getTireWidth();
            olda    = Environment.getTireAspect();
            oldr    = Environment.getRimDiam();
            oldloss = Environment.getDrivetrainLoss();
            oldfwd = Environment.getFwdCar();

            optionsDialog.setInjectorSize(oldinj);
            optionsDialog.setDeadTime(oldsz);
            optionsDialog.setFuelSG(oldfsg);
            optionsDialog.setDrivetrainLoss(oldloss);
            optionsDialog.setVehicleMass(oldm);
            optionsDialog.setTireWidth(oldw);
            optionsDialog.setTireAspect(olda);
            optionsDialog.setRimDiam(oldr);
            optionsDialog.setFwdCar(oldfwd);

            optionsDialog.setGraphUpdate(Environment.getGraphUpdate());
            optionsDialog.setTextUpdate(Environment.getTextUpdate());

            // parseInt throws NumberFormatException for a null or non-numeric ID, and that
            // exception is swallowed, so iport stays -1 and the null check below still applies.
            oldpid = oldptype = Environment.getPortID();
            int iport = -1;
            try
            {
                iport = Integer.parseInt(oldpid);
            }
            catch (NumberFormatException e)
            {
            }
                
            // Three cases follow: no port ID gives an empty list; a non-numeric ID, or the text
            // "-1", lists every javax.comm port; any other numeric ID is offered as the only
            // choice.
            if (oldpid == null)
                optionsDialog.setPortList(null, -1);

            else if (iport == -1)
            {
                Enumeration cpi;
                int defport = 0;
                int ix = 0;
                Vector plist = new Vector();

                // ix advances once per port in step with plist, so with ports COM1 and COM2 and a
                // stored ID of COM2, defport is 1; if no name matches, the first port is
                // preselected.
                for (cpi = CommPortIdentifier.getPortIdentifiers(); cpi.hasMoreElements(); ix++)
                {
                    CommPortIdentifier id = (CommPortIdentifier)cpi.nextElement();
                    plist.addElement(id.getName());
        
                    if (id.getName().equals(oldpid))
                        defport = ix;
                }

                optionsDialog.setPortList(plist, defport);
            }

            else
            {
                Vector plist = new Vector();
                plist.addElement(oldptype);
                optionsDialog.setPortList(plist, 0);
            }

            // Captures the selection before the dialog opens, so the check after OK can tell
            // whether the user picked a different port.
            oldpid = optionsDialog.getSelectedPort();

            optionsDialog.show();
        
            // Cancelling leaves every Environment setting unchanged.
            if (optionsDialog.getCloseValue() != JOptionPane.OK_OPTION)
                return;

            Environment.setAutoframeOnCapture(optionsDialog.getAutoframeOnCapture());
            Environment.setAutoNotesOnCapture(optionsDialog.getAutoNotesOnCapture());
            Environment.setAutoECUCache(optionsDialog.getAutoECUCache());
            Environment.setBlankOnCapture(optionsDialog.getBlankOnCapture());
            Environment.setAutoFilenameOnCapture(optionsDialog.getAutoFilenameOnCapture());

            Environment.setInjectorSize(optionsDialog.getInjectorSize());
            Environment.setDeadTime(optionsDialog.getDeadTime());
            Environment.setFuelSG(optionsDialog.getFuelSG());
            Environment.setFwdCar(optionsDialog.getFwdCar());
            Environment.setDrivetrainLoss(optionsDialog.getDrivetrainLoss());

            // Converts pounds back for storage: 2205 / 2.20462 is about 1000.17, formatted with no
            // decimals. If the text is not a number, the exception is swallowed and the text is
            // stored unchanged.
            String mval = optionsDialog.getVehicleMass();
            if (!Environment.doMetricOptions())
            {
                try 
                {
                    Float kval = new Float(Float.valueOf(mval).floatValue() / 2.20462f);
                    mval = Formatter.format(kval.floatValue(), 0);
                }
                
                catch (Exception e)
                {
                }
            }

            Environment.setVehicleMass(mval);

            Environment.setTireWidth(optionsDialog.getTireWidth());
            Environment.setTireAspect(optionsDialog.getTireAspect());
            Environment.setRimDiam(optionsDialog.getRimDiam());
            // Reads back the tire values just set, so it must follow the three setters. With width
            // 205, aspect 55 and rim 16 this gives (22.55 + 40.64) * 3.14159 / 100, about 1.985.
            Environment.setTireCirc(((Environment.getTireWidthFloat() / 10.0f * Environment.getTireAspectFloat() / 100.0f * 2.0f) +
                                    (Environment.getRimDiamFloat() * 2.54f)) * 3.14159f / 100.0f);

            Environment.setGraphUpdate(optionsDialog.getGraphUpdate());
            Environment.setTextUpdate(optionsDialog.getTextUpdate());

            Environment.setPortID(optionsDialog.getSelectedPort());
            
            // The comparison is textual, so "1000" and "1000.0" count as a change; mass is
            // compared in the units the dialog showed.
            if (!oldinj.equals(optionsDialog.getInjectorSize()) ||
                !oldfsg.equals(optionsDialog.getFuelSG()) ||
                !oldsz.equals(optionsDialog.getDeadTime()) ||
                !oldloss.equals(optionsDialog.getDrivetrainLoss()) ||
                !oldm.equals(optionsDialog.getVehicleMass()) ||
                !oldw.equals(optionsDialog.getTireWidth()) ||
                !olda.equals(optionsDialog.getTireAspect()) ||
                !oldr.equals(optionsDialog.getRimDiam()) ||
                (oldfwd != optionsDialog.getFwdCar()))
            {
                // these settings feed the calculated values, so the current
                // set is out of date; clear it so a new one gets built.

                Calcset.getInstance().setDisplayDescs(null);
            }

            // The intervals are pushed to the panel on every OK, whether or not they changed.
            gp.setGraphUpdateInterval(Environment.getGraphUpdateInt());
            gp.setUpdateInterval(Environment.getTextUpdateInt());

            if (oldpid != null && !oldpid.equals(optionsDialog.getSelectedPort()))
            {
                // port change. close the current connection so it opens 
                // with the new settings

                try
                {
                    // A failure while going offline is ignored; the new settings are already
                    // stored.
                    Environment.getECU().setOnline(false);
                }
            
                catch (Throwable t)
                {
                }
            }
        }
    
        catch (Throwable t)
        {
            JOptionPane.showMessageDialog(parentFrame, "Failed: " + t, "FAILED", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Edits the default comment; the creation time shown is the current clock and is not saved.
     */
    synchronized void doDefaultProperties()
    {
        if (defCommentsDialog == null)
            defCommentsDialog = new CommentsDialog(parentFrame, true);
    
        try
        {
            String old = Environment.getDefaultComment();

            defCommentsDialog.setComments(old);
            defCommentsDialog.setCreateTime(System.currentTimeMillis());
    
            defCommentsDialog.show();
        
            if (defCommentsDialog.getCloseValue() != JOptionPane.OK_OPTION)
                return;
        
            String neu = defCommentsDialog.getComments();

            // The stored default always starts with a newline: "abc" becomes "\nabc", and text
            // that already starts with one is kept as it is.
            if (!neu.startsWith("\n"))
                neu = "\n" + neu;

            Environment.setDefaultComment(neu);

            // if the Dataset comment is equal to the old default, change it
            // to the new default as well.

            if (Dataset.getInstance().getComment().equals(old))
                Dataset.getInstance().setComment(neu);
        }

        catch (Throwable t)
        {
            JOptionPane.showMessageDialog(parentFrame, "Failed: " + t, "FAILED", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Runs the trouble-code command, creating its thread on first use.
     */
    synchronized void doDTC()
    {
        if (dtcCommandThread == null)
            dtcCommandThread = new DTCCommandThread(parentFrame);

        dtcCommandThread.doWork();
    }

    /**
     * Lets the dialog edit the graph panel's time width; setLastXWidth is called on both paths.
     */
    synchronized void doScale(GraphPanel gp)
    {
        if (scaleDialog == null)
            scaleDialog = new ScaleDialog(parentFrame);

        try
        {
            scaleDialog.setGraphPanel(gp);
            scaleDialog.show();
        
            // On cancel the panel is given back the width it already reports, not the dialog's
            // value.
            if (scaleDialog.getCloseValue() != JOptionPane.OK_OPTION)
            {
                gp.setLastXWidth(gp.getLastXWidth());
                return;
            }
            
            // On OK the width becomes the dialog's value in microseconds.
            gp.setLastXWidth(scaleDialog.getMicroseconds());
        }

        catch (Throwable t)
        {
            JOptionPane.showMessageDialog(parentFrame, "Failed: " + t, "FAILED", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Runs the values command on its lazily created thread.
     */
    synchronized void doValues()
    {
        if (valuesCommandThread == null)
            valuesCommandThread = new ValuesCommandThread(parentFrame);

        valuesCommandThread.doWork();
    }


    /**
     * If the exception has no message, getMessage returns null and the dialog reads "Failed:
     * null".
     */
    synchronized void doAutoFrame()
    {
        try
        {
            Dataset.getInstance().autoFrame();
        }
        
        catch (Throwable t)
        {
            JOptionPane.showMessageDialog(parentFrame,
                                          "Failed: " + t.getMessage(),
                                          "FAILED",
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    synchronized void doSmoothRPM()
    {
        try
        {
            Dataset.getInstance().smoothRPM();
        }
        
        catch (Throwable t)
        {
            JOptionPane.showMessageDialog(parentFrame, "Failed: " + t.getMessage(), "FAILED", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * These two show the exception's toString, which includes the class name.
     */
    synchronized void doNormalizeTime()
    {
        try
        {
            Dataset.getInstance().normalizeTime();
        }
            
        catch (Throwable t)
        {
            JOptionPane.showMessageDialog(parentFrame, "Failed: " + t.toString(), "FAILED", JOptionPane.ERROR_MESSAGE);
        }
    }

    synchronized void doNormalizeRPM()
    {
        try
        {
            Dataset.getInstance().normalizeRPM();
        }
            
        catch (Throwable t)
        {
            JOptionPane.showMessageDialog(parentFrame, "Failed: " + t.toString(), "FAILED", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns -1, 0 or 1 by the sign of i; for example sign(-7) is -1 and sign(0) is 0.
     */
    static final int sign(int i)
    {
        if (i < 0) 
            return -1;

        if (i > 0) 
            return 1;

        return 0;
    }


    /**
     * Refuses to run, with an explanation, while a datalog is open or ECU data came from a file.
     * Only when neither holds does it create the thread and start the work.
     */
    synchronized void doCapturedValues()
    {
        if (Dataset.getInstance().hasData())
        {
            JOptionPane.showMessageDialog(parentFrame, 
                                          "Can't alter Captured Values while viewing captured data.\n" +
                                          "Please close datalog first (File->Close).", "FAILED",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (Environment.getECU().isLoadedData())
        {
            JOptionPane.showMessageDialog(parentFrame, 
                                          "Can't alter Captured Values while ECU data is loaded from file.\n" +
                                          "Please clear config first (ECU->Clear).", "FAILED",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (ecuDataCommandThread == null)
            ecuDataCommandThread = new ECUDataCommandThread(parentFrame);

        ecuDataCommandThread.doWork();
    }


    synchronized void doTiming()
    {
        if (timingCommandThread == null)
            timingCommandThread = new TimingCommandThread(parentFrame);

        timingCommandThread.doWork();
    }



    synchronized void doFuel()
    {
        if (fuelCommandThread == null)
            fuelCommandThread = new FuelCommandThread(parentFrame);

        fuelCommandThread.doWork();
    }


    synchronized void doMAFComp()
    {
        if (mafCompCommandThread == null)
            mafCompCommandThread = new MAFCompCommandThread(parentFrame);

        mafCompCommandThread.doWork();
    }

    

    /**
     * The menu item's label names the action: "Online" puts the ECU online, and any other label
     * takes it offline.
     */
    synchronized void doOffline()
    {
        if (offlineCommandThread == null)
        {
            offlineCommandThread = new CommandThread(parentFrame)
            {
                public boolean getData() throws Exception
                {
                    Environment.getECU().setOnline(parentFrame.miOffline.getText().equals("Online"));
                    return false;
                }
                public void pushData() throws Exception
                {
                }
                public boolean doSwing() throws Exception
                {
                    return false;
                }
            };
                    
        }

        offlineCommandThread.doWork();
    }



    /**
     * Fetches every value from the ECU inside getData, on the command thread.
     */
    synchronized void doLoadAllECU()
    {
        if (loadAllCommandThread == null)
        {
            loadAllCommandThread = new CommandThread(parentFrame)
            {
                public boolean getData() throws Exception
                {
                    Environment.getECU().fetchAll();
                    return false;
                }
                public void pushData() throws Exception
                {
                }
                public boolean doSwing() throws Exception
                {
                    return false;
                }
            };
                    
        }

        loadAllCommandThread.doWork();
    }


    /**
     * Pushes all cached values to the ECU through the same single-step command pattern.
     */
    synchronized void doCachePush()
    {
        if (pushCommandThread == null)
        {
            pushCommandThread = new CommandThread(parentFrame)
            {
                public boolean getData() throws Exception
                {
                    Environment.getECU().pushAllCache();
                    return false;
                }
                public void pushData() throws Exception
                {
                }
                public boolean doSwing() throws Exception
                {
                    return false;
                }
            };
                    
        }

        pushCommandThread.doWork();
    }

    

    /**
     * A "Stream On" label starts a capture with a null argument; any other label stops the current
     * capture.
     */
    synchronized void doStream()
    {
        if (streamCommandThread == null)
        {
            streamCommandThread = new CommandThread(parentFrame)
            {
                public boolean getData() throws Exception
                {
                    if (parentFrame.miStream.getText().equals("Stream On"))
                        Dataset.getInstance().startCapture(null);
                    else
                        Dataset.getInstance().stopCapture();
                        
                    return false;
                }
                public void pushData() throws Exception
                {
                }
                public boolean doSwing() throws Exception
                {
                    return false;
                }
            };
                    
        }

        streamCommandThread.doWork();
    }


    /**
     * The remaining commands below all follow the same create-once-then-doWork pattern.
     */
    synchronized void doRPMs()
    {
        if (rpmsCommandThread == null)
            rpmsCommandThread = new RPMSCommandThread(parentFrame);

        rpmsCommandThread.doWork();
    }


    synchronized void doTPS()
    {
        if (tpsCommandThread == null)
            tpsCommandThread = new TPSCommandThread(parentFrame);

        tpsCommandThread.doWork();
    }


    synchronized void doALS()
    {
        if (alsCommandThread == null)
            alsCommandThread = new ALSCommandThread(parentFrame);

        alsCommandThread.doWork();
    }


    synchronized void doKnock()
    {
        if (knockCommandThread == null)
            knockCommandThread = new KnockCommandThread(parentFrame);

        knockCommandThread.doWork();
    }


    synchronized void doN2O()
    {
        if (n2oCommandThread == null)
            n2oCommandThread = new N2OCommandThread(parentFrame);

        n2oCommandThread.doWork();
    }


    synchronized void doDash()
    {
        if (dashCommandThread == null)
            dashCommandThread = new DashCommandThread(parentFrame);

        dashCommandThread.doWork();
    }


    synchronized void doMisc()
    {
        if (miscCommandThread == null)
            miscCommandThread = new MiscCommandThread(parentFrame);
        miscCommandThread.doWork();
    }


    /**
     * The thread keeps this monitor except while inside wait(), so the do methods can run only
     * while the loop is idle.
     */
    public synchronized void run()
    {
        int except = 0;
        
        while (true)
        {
            try
            {
                wait();
            }

            catch (Throwable t)
            {
                // More than three wait failures in a row, meaning a fourth, print the stack trace
                // and end the process with status 1.
                if (++except > 3)
                {
                    t.printStackTrace();
                    System.err.println("CommandHandler exception count exceeded.");
                    System.exit(1);
                }
                continue;
            }

            // The failure count resets after every successful wake-up, so only consecutive
            // failures count toward the limit.
            except = 0;

            // Entries run in insertion order; a wake-up with an empty queue does nothing.
            for (Enumeration e = pendingQ.elements(); e.hasMoreElements(); )
            {
                Entry entry = (Entry)e.nextElement();
                entry.callMe(entry.parms);
            }

            // The queue is cleared only after every entry has run; because the monitor is held
            // throughout, synchronized code cannot add an entry between the pass and this clear.
            pendingQ.setSize(0);
        }
    }


    /**
     * Sets the cursor on the component's root window; a null component, or one with no root, is
     * ignored.
     */
    private static void setCursor(Component c, Cursor cursor)
    {
        if (c != null)
        {
            Component c2 = SwingUtilities.getRoot(c);
            if (c2 != null)
                c2.setCursor(cursor);
        }
    }

    /**
     * The export chooser offers text and CSV filters, with text preselected.
     */
    public CommandHandler(MainFrameJFC f)
    {
        parentFrame = f;

        exportFileChooser.addFilter(CommonFileInfo.txtFilter);
        exportFileChooser.addFilter(CommonFileInfo.csvFilter);
        exportFileChooser.setLastFilter(CommonFileInfo.txtFilter);

        waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	    // setDaemon must come before start, which would otherwise throw
	    // IllegalThreadStateException; as a daemon the thread does not keep the JVM running.
	    setDaemon(true);
        start();
    }
}
