/*
 * Holds the file filters and last-directory adapters shared by the program's open and save
 * dialogs. Each of the three LastDirInterface adapters reads and writes its own Environment
 * setting: export, general or settings. Any CommonChooser call given the same adapter starts in
 * the folder where the previous one ended.
 */
import data.Environment;

/**
 *
 * Static interface to sync open/save dialogs
 *
 */
class CommonFileInfo {
    /**
     * The extension string of each filter is what CommonChooser appends to a chosen name that has
     * no dot.
     */
    static SimpleFileFilter 
        datFilter    = new SimpleFileFilter(".dat", "Datalogger files (*.dat)"),
        ecuFilter    = new SimpleFileFilter(".ecu", "ECU config files (*.ecu)"),
        txtFilter    = new SimpleFileFilter(".txt", "Text files (*.txt)"),
        csvFilter    = new SimpleFileFilter(".csv", "Comma Separated Value files (*.csv)"),
        fuelFilter   = new SimpleFileFilter(".flt", "Fuel table (*.flt)"),
        timingFilter = new SimpleFileFilter(".tmg", "Timing table (*.tmg)");

    static LastDirInterface exportDirUpdater = new LastDirInterface() {
        public String getLastDirectory() {
            return Environment.getLastExportDirectory();
        }
        public void setLastDirectory(String lastDir) {
            Environment.setLastExportDirectory(lastDir);
        }
    };
    
    static LastDirInterface lastDirUpdater = new LastDirInterface() {
        public String getLastDirectory() {
            return Environment.getLastDirectory();
        }
        public void setLastDirectory(String lastDir) {
            Environment.setLastDirectory(lastDir);
        }
    };
    
    static LastDirInterface lastSettingsDirUpdater = new LastDirInterface() {
        public String getLastDirectory() {
            return Environment.getLastSettingsDirectory();
        }
        public void setLastDirectory(String lastDir) {
            Environment.setLastSettingsDirectory(lastDir);
        }
    };
}
