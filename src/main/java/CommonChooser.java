import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

public class CommonChooser {
    /**
     * One chooser is shared by all instances. State left by one call, such as the directory and
     * added filters, is seen by the next.
     */
    static JFileChooser staticChooser = null;
    Vector filters = new Vector();
    FileFilter lastFilter = null;
    File selectedFile = null;
    
    public File getSelectedFile() {
        return selectedFile;
    }

    // no last directory tracking
    public boolean doChooser(JFrame diagParent, int openMode) throws IOException {
        return this.doChooser(diagParent, openMode, null, null);
    }
    // last directory is read from and stored to the updater
    public boolean doChooser(JFrame diagParent, int openMode, LastDirInterface updater) throws IOException {
        return this.doChooser(diagParent, openMode, null, updater);
    }
    // no last directory tracking
    public boolean doChooser(JFrame diagParent, String approveText) throws IOException {
        return this.doChooser(diagParent, -1, approveText, null);
    }
    // last directory is read from and stored to the updater
    public boolean doChooser(JFrame diagParent, String approveText, LastDirInterface updater) throws IOException {
        return this.doChooser(diagParent, -1, approveText, updater);
    }

    //
    // Ret -
    //      - false if selection was not made.
    //      - true if file found, selected, interacted with
    //
    public boolean doChooser(JFrame diagParent, int openMode, String approveText, LastDirInterface updater) 
                 throws IOException {

        JFileChooser chooser = getChooser();
        if(updater != null)
            chooser.setCurrentDirectory(new File(updater.getLastDirectory()));
        // Clears any earlier selection so it cannot be returned again.
        chooser.setSelectedFile(null);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // -1 means a custom dialog labeled with approveText. Any other value except SAVE_DIALOG
        // opens an open dialog.
        if(openMode != -1)
            chooser.setDialogType(openMode);

        {
            Enumeration filterEnum = filters.elements();
            while(filterEnum.hasMoreElements()) {
                chooser.addChoosableFileFilter((FileFilter)filterEnum.nextElement());
            }
            // Restores the filter this instance last had selected.
            if(getLastFilter() != null)
                chooser.setFileFilter(getLastFilter());
        }

        int ret; ////0 -> Approve
        if(openMode == -1) {
            ret = chooser.showDialog(diagParent, approveText);
        } else if(openMode == JFileChooser.SAVE_DIALOG) {
            ret = chooser.showSaveDialog(diagParent);
        } else {
            ret = chooser.showOpenDialog(diagParent);
        }

        if(ret != JFileChooser.APPROVE_OPTION)
            return false;

        File sel;
        // A null selection is treated the same as cancel.
        if((sel = chooser.getSelectedFile()) == null)
            return false;

        if(updater != null) {
            File selDir = chooser.getCurrentDirectory();
            // Writes back only when the directory changed.
            if((selDir != null) && (!selDir.getPath().equals(updater.getLastDirectory())))
                updater.setLastDirectory(selDir.getPath());
        }

        // Only a SimpleFileFilter is remembered, because appending an extension needs
        // getExtension. Any other filter clears it, so nothing is appended.
        if(chooser.getFileFilter() instanceof SimpleFileFilter)
            setLastFilter((SimpleFileFilter)chooser.getFileFilter());
        else
            setLastFilter(null);
        
        ////////////////////////////////////////////////////////////////////
        //
        //  If no filename ext found and lastFilter set 
        //  then append the selected filter's ext
        //
        ////////////////////////////////////////////////////////////////////
        if(lastFilter != null) {
            // Both branches append the extension to a name that has no dot, except an existing
            // file picked to open. With the ".ecu" filter, "tune" becomes "tune.ecu". A dot
            // anywhere counts as an extension, so "v1.2map" is left unchanged.
            if(openMode == JFileChooser.OPEN_DIALOG && 
                    !sel.exists() && sel.getName().indexOf(".") == -1) {
                sel = new File(sel.getAbsolutePath() + 
                    ((SimpleFileFilter)lastFilter).getExtension());
                
            ////////////////////////////////////////////////////////////////////
            //
            // // add if filename is lacking ext (nothing to modify existing)
            //
            ////////////////////////////////////////////////////////////////////
            } else if(openMode != JFileChooser.OPEN_DIALOG && sel.getName().indexOf(".") == -1) {
                sel = new File(sel.getAbsolutePath() + 
                    ((SimpleFileFilter)lastFilter).getExtension());
            }
        }

        // update the last get info with the selection made.  Notice
        // how sel changes along the way.
        selectedFile = sel;

        return true;
    }

    /**
     * Synchronized so that concurrent first calls create only one chooser.
     */
    static synchronized JFileChooser getChooser() {
        if(staticChooser == null) 
            staticChooser = new JFileChooser();
        return staticChooser;
    }

    public void addFilter(FileFilter filter) {
        filters.addElement(filter);
    }

    public FileFilter getLastFilter() {
        return lastFilter;
    }

    public void setLastFilter(FileFilter filter) {
        lastFilter = filter;
    }
    public CommonChooser() {
    }

    public CommonChooser(FileFilter filter) {
        this.addFilter(filter);
    }
}
