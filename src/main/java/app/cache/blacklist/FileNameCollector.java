package app.cache.blacklist;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

/**
 * Saves the file names passed into the file name filter.
 */
public class FileNameCollector implements FilenameFilter {
    public final List names;

    public FileNameCollector(DownloadDirectory ignored, List names) {
        this.names = names;
    }

    @Override
    public boolean accept(File dir, String filename) {
        // Returning false accepts nothing; the filter is used only to record every name it is
        // shown.
        names.add(filename);
        return false;
    }
}
