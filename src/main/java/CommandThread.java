import car.IncompatibleException;
import car.NotLoadedException;
import car.NotSupportedException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** 
  * Command thread superclass takes care of lengthy ECU/datalogger comms
  * in a background thread while freezing the UI of the parent frame.
  */
public abstract class CommandThread {
    /**
     * Set by whichever stage throws and read on the event thread by cleanupRunner. Null means
     * every stage finished without an exception.
     */
    MainFrameJFC parentFrame = null;
    Throwable failureException = null;

    /**
      * Establish 'get data from device' behavior for the object method.
      * @return true if 'doSwing' is to be called afterwards.
      */
    public abstract boolean getData() throws Exception;

    /**
      * Ensure any needed swing behaviors are called at this time.
      * @return true if 'pushData' is to be called afterwards.
      */
    public abstract boolean doSwing() throws Exception;

    /**
      * Establish 'push data out to device' behavior for the object method.
      */
    public abstract void pushData() throws Exception;

    /**
      * e to UI solution
      */
    public static final void handleECUException(Throwable e, JFrame frame) {
        // show err, but no stack
        if(e instanceof NotLoadedException) {
            // Types are tested in order, so the first match picks the message. Anything unmatched
            // shows its toString. The dialogs are modal, so callers must be on the event thread.
            JOptionPane.showMessageDialog(frame,
                "Loaded file does not contain requested data.\n"+
                "Close data file first to access ECU.", 
                "FAILED", JOptionPane.ERROR_MESSAGE);
        } else if(e instanceof IncompatibleException) {
            JOptionPane.showMessageDialog(frame,
                "Loaded data is not compatible with ECU feature set.", 
                "FAILED", JOptionPane.ERROR_MESSAGE);
        } else if(e instanceof NotSupportedException) {
            JOptionPane.showMessageDialog(frame,
                "ECU does not support requested operation.", 
                "FAILED", JOptionPane.ERROR_MESSAGE);
        } else if(e instanceof IOException) {
            JOptionPane.showMessageDialog(frame,
                "IO failed: " + e.getMessage(), 
                "FAILED", JOptionPane.ERROR_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(frame,
                "Failed: " + e, 
                "FAILED", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Holds each component that this class disabled, mapped to itself. Components that were
     * already disabled are never added, so they stay disabled after re-enabling.
     */
    Hashtable disabledComponents;
    //Runs in AWT event thread
    public final void doWork() {
        // show wait cursor and lock all user UI access
        parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The UI is locked before the worker starts, so the user cannot start another command
        // while this one runs.
        setAllEnabled(parentFrame, false);

        // do work in this background thread
        failureException = null;
        // The exception is reset before the worker starts, so a failure from an earlier run cannot
        // be reported again.
        new Thread(getDataRunner).start();
    }

    void setAllEnabled(Container cont, boolean enable) {
        // Clearing before a disable pass drops stale entries, so a later enable touches only what
        // this pass disabled.
        if(!enable)
            disabledComponents.clear();
        _setAllEnabled(cont, enable);
        // Clearing after enabling drops entries whose components were removed from the tree
        // meanwhile.
        if(enable)
            disabledComponents.clear();
    }

    // Recursively disables enabled components (remembering them), or
    // re-enables only the ones that were disabled here
    void _setAllEnabled(Container cont, boolean enable) {
        Component comps[] = cont.getComponents();
        for(int i = 0, len = comps.length; i < len; i++) {
            // Children are handled before their container. The frame passed in is never disabled
            // itself, only its contents.
            if(comps[i] instanceof Container) {
                _setAllEnabled((Container)comps[i], enable);
            } 
            if((!enable) && !(comps[i] instanceof JFrame)) {
                if(comps[i].isEnabled()) {
                    comps[i].setEnabled(false);
                    disabledComponents.put(comps[i], comps[i]);
                }
            } else if(enable && disabledComponents.contains(comps[i])) {
                comps[i].setEnabled(true);
                disabledComponents.remove(comps[i]);
            }
        }
    }

    public CommandThread(MainFrameJFC frame) {
        disabledComponents = new Hashtable();
        parentFrame = frame;
    }

    /**
     * Runs on a background thread. If getData returns false, doSwing and pushData are skipped. Any
     * Throwable, including Errors, ends in cleanup.
     */
    Runnable getDataRunner = new Runnable() {
        public void run() {
            // do the lengthy comms here, then push to
            // ui thread with new path
            try {
                if(getData()) {
                    // No exceptions, call method impl to make UI reflect
                    // the new info in the AWT event thread
                    SwingUtilities.invokeLater(doSwingRunner);
                } else {
                    // Cleanup
                    SwingUtilities.invokeLater(cleanupRunner);
                }
            } catch(Throwable t) {
                // Exceptions, cleanup
                failureException = t;
                SwingUtilities.invokeLater(cleanupRunner);
            }
        }
    };

    /**
     * Runs on the event thread, where doSwing may block in a modal dialog. pushData gets its own
     * thread so the ECU write does not freeze the UI.
     */
    Runnable doSwingRunner = new Runnable() {
        public void run() {
            try {
                if(doSwing()) {
                    // No exceptions and swing responded ok, call method
                    // to push data out to ECU
                    new Thread(pushDataRunner).start();
                } else {
                    // cleanup
                    SwingUtilities.invokeLater(cleanupRunner);
                }
            } catch(Throwable t) {
                // Exceptions, cleanup
                failureException = t;
                SwingUtilities.invokeLater(cleanupRunner);
            }
        }
    };

    Runnable pushDataRunner = new Runnable() {
        public void run() {
            try {
                pushData();
            } catch(Throwable t) {
                failureException = t;
            } finally {
                // The finally block makes cleanup run whether or not pushData threw.
                SwingUtilities.invokeLater(cleanupRunner);
            }
        }
    };

    Runnable cleanupRunner = new Runnable() {
        public void run() {
            // restore states on app
            parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            // On failure, re-enabling is left to failureRunner, so the UI stays locked until the
            // error dialog is dismissed.
            if(failureException != null) {
                // notify the ui/user of err
                SwingUtilities.invokeLater(failureRunner);
            } else {
                setAllEnabled(parentFrame, true);
            }
        }
    };

    Runnable failureRunner = new Runnable() {
        public void run() {
            handleECUException(failureException, parentFrame);
            // Runs only after the modal error dialog closes.
            setAllEnabled(parentFrame, true);
        }
    };
}
