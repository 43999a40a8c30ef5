import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter for one extension, kept with its leading dot (".dat").
 * Folders are always accepted so the user can move through them.
 */
public class SimpleFileFilter extends FileFilter {
    private String extension;
    private String description;

    public SimpleFileFilter(String extension, String description) {
        this.extension = extension;
        this.description = description;
    }

    public String getExtension() {
        return extension;
    }

    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith(extension.toLowerCase());
    }

    public String getDescription() {
        return description;
    }
}
