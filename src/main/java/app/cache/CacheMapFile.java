/*
 * Stores a one-line pointer from a cache entry name to the file holding its data, kept as
 * name.responsemapfile in the cache directory. writeReference first deletes the file named by the
 * previous pointer when it differs, then overwrites the map file, while readReference returns its
 * first line. getMapFile creates the directory on demand, so reading can create directories too.
 * I/O failures and a directory that cannot be created surface as NotFoundException.
 */
package app.cache;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.util.text.TextBuilders;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.Logger;

public class CacheMapFile {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(CacheMapFile.class.getName());

    public final String name;
    public final String cacheDir;

    public CacheMapFile(String name, String cacheDir) {
        this.name = name;
        this.cacheDir = cacheDir;
    }

    /**
     * Returns the first line without its terminator, or null when the map file is empty.
     */
    public String readReference() throws NotFoundException {
        String reference = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(getMapFile()));
            reference = reader.readLine();
        } catch (NullPointerException e) {
            throw new NotFoundException("CacheMapFile not found", e);
        } catch (FileNotFoundException e) {
            throw new NotFoundException("CacheMapFile error: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new NotFoundException("CacheMapFile error: " + e.getMessage(), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException closeExc) {
                    // ignore
                }
            }
        }
        return reference;
    }

    /**
     * mkdirs is also tried when the path exists but is a plain file; that attempt fails and
     * throws.
     */
    public final File getMapFile() throws NotFoundException {
        if (cacheDir == null) {
            throw new NotFoundException("No cacheDir given");
        }
        File cacheDirFile = new File(cacheDir);
        if (!cacheDirFile.exists() || !cacheDirFile.isDirectory()) {
            if (!cacheDirFile.mkdirs()) {
                throw new NotFoundException(TextBuilders.newStringBuilder("Unable to create directory: ").append(cacheDir).toString());
            }
        }
        return new File(cacheDir, TextBuilders.concatThreeStrings(name, ".", "responsemapfile"));
    }

    /**
     * Returns true when nothing needs deleting, meaning there is no old reference or it matches
     * the new name ignoring case. Otherwise it returns the result of deleting the old file, and
     * false when the map file cannot be read, as on the first write.
     */
    public final boolean removeOldReference(String newFilename) {
        boolean success = true;
        try {
            String oldFilename = readReference();
            if (logger.isDebugEnabled()) {
                logger.debug("newReference=" + newFilename + " oldReference=" + oldFilename);
            }

            if (oldFilename != null && !oldFilename.equalsIgnoreCase(newFilename)) {
                File oldFile = new File(this.cacheDir, oldFilename);
                // Example: an old reference a.body with a new b.body deletes a.body from cacheDir.
                return oldFile.delete();
            }
        } catch (NotFoundException nf) {
            success = false;
        } catch (NullPointerException npe) {
            // There is no old file.
            success = false;
        }
        return success;
    }

    public void writeReference(String reference) throws NotFoundException {
        BufferedWriter writer = null;
        try {
            // Must run before the map file is opened for writing, because FileWriter truncates it
            // and the old name would be lost; the result is ignored.
            removeOldReference(reference);
            writer = new BufferedWriter(new FileWriter(getMapFile()));
            // No line terminator is written, and readReference still reads the whole name as its
            // single line.
            writer.write(reference);
        } catch (NullPointerException e) {
            throw new NotFoundException("CacheMapFile error: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new NotFoundException("CacheMapFile error: " + e.getMessage(), e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException closeExc) {
                    // ignore
                }
            }
        }
    }
}
