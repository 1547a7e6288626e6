/*
 * Holds the result of resolving the files for one cached resource: a directory file, a data file
 * and whether the data is to be stored compressed.
 */
package app.cache.config;

import com.velledex.utilities.logging.MoboLogger;

import java.io.File;

import org.slf4j.Logger;

public class CacheFilePair {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(CacheFilePair.class.getName());
    public boolean stored = false;
    public final File directory;
    public File dataFile;
    public final boolean compressed;

    public CacheFilePair(File directory, File file, boolean compressed){
        this.directory = directory;
        this.dataFile = file;
        this.compressed = compressed;
    }

    public String getDirectoryPath() {
        // Returns the parent of the directory file, not its own path, and null if it has no
        // parent.
        return directory.getParent();
    }

    public File getDataFile() {
        return dataFile;
    }

    public File getDirectory() {
        return directory;
    }

}
