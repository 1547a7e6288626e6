package app.cache;

import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.UniqueFile;
import app.util.text.TextBuilders;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;

/**
 * File backed entry of the cache.
 */
public class CacheEntry {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(CacheEntry.class.getSimpleName());

    public final String directory;
    public final boolean permanent;
    public String reference = null;
    public File file;

    /**
     * @throws NullPointerException
     */
    public CacheEntry(String directory, int cacheType, long currTime, String suffix, boolean permanent) throws NullPointerException {
        // For example, cacheType 10, currTime 255 and suffix "bdy" give the name "aff.bdy".
        this(directory, joinName(Integer.toHexString(cacheType) + Long.toHexString(currTime), suffix), permanent);
    }

    public static String joinName(final String name, final String suffix) {
        StringBuilder builder = new StringBuilder(name);
        builder.append('.').append(suffix);
        return builder.toString();
    }

    /**
     * Build file name using the URL and the key. Extension is taken from the
     * URL, "body" is used when the URL has no usable one.
     * 
     * @param key - CacheKey
     * @param url URL the extension is taken from, may be null
     * @return the file name
     */
    public static String buildFileName(String key, String url) {
        String ext = "body";
        if (url != null) {
            // Drop the fragment and the query.
            int hashIndex = url.lastIndexOf('#');
            // The fragment is cut before the query, so a '?' inside a fragment does not truncate
            // the path.
            if (hashIndex != -1) {
                url = url.substring(0, hashIndex);
            }

            int queryIndex = url.lastIndexOf('?');
            if (queryIndex != -1) {
                url = url.substring(0, queryIndex);
            }

            // Check the last index of .
            int lastIndex = url.lastIndexOf('.');
            if (lastIndex > 0 // . is not the first character
                    && lastIndex < url.length() - 1 // End of URL is not .
                    && lastIndex > url.lastIndexOf('/')) { // . is in the file
                // name not the path.
                String candidate = url.substring(lastIndex + 1, url.length());

                // Only short extensions without characters that are not
                // allowed in file names are used.
                if (candidate.length() < 10) {
                    boolean validExtension = candidate.indexOf('<') == -1 && candidate.indexOf('>') == -1
                            && candidate.indexOf(':') == -1 && candidate.indexOf('"') == -1
                            && candidate.indexOf('/') == -1 && candidate.indexOf('\\') == -1
                            && candidate.indexOf('|') == -1 && candidate.indexOf('?') == -1
                            && candidate.indexOf('*') == -1;

                    if (validExtension) {
                        ext = candidate;
                    }
                }
            }
        }

        return joinName(key, ext);
    }

    /**
     * @param name File name not including path.
     * @param permanent When false, entry could be considered for
     *        overwriting/deleting
     */
    public CacheEntry(final String directory, final String name, final boolean permanent) throws NullPointerException {
        this.directory = directory;
        this.file = new File(this.directory, name);
        this.permanent = permanent;
    }

    public CacheEntry(final String directory, final File f, final boolean permanent) {
        this.directory = directory;

        // No real check for directory validity

        this.file = f;
        this.permanent = permanent;
    }

    /**
     * Moves the file of this entry to the given name, unless a map file is
     * written for it instead.
     *
     * @return number of bytes archived
     * @throws SecurityException
     * @throws NullPointerException
     */
    public long archive(final String newName, final boolean allowOverwrite) throws SecurityException, NullPointerException {
        // Permanent entries are never archived and always report 0 bytes.
        long size = 0L;
        if (!permanent) {
            size = file.length();
        }

        if (!permanent) {
            if (!file.exists()) {
                logger.warn(file.getAbsolutePath() + " doesn't exists, cannot rename");
                return 0L;
            }

            // When a map file points at the current name the file is not moved; otherwise it is
            // renamed to newName.
            if (!writeMapFile()) {
                File newFile = new File(directory, newName);
                // An existing target is removed only when overwriting is allowed; otherwise the
                // rename below may fail.
                if ((allowOverwrite && newFile.exists()) && !newFile.delete()) {
                    logger.debug("Unable to delete file " + newName);
                }
                if (!file.renameTo(newFile)) {
                    if (logger.isDebugEnabled()) {
                        StringBuilder builder = new StringBuilder("Unable to rename file ").append(file.getName()).append(" to ").append(newFile.getPath());
                        if (newFile.getName().endsWith("requestheaders")) {
                            logger.trace(builder.toString());
                        } else {
                            logger.debug(builder.toString());
                        }
                    }

                    // A file that cannot be renamed is deleted, so it is not left under its
                    // temporary name.
                    if (!file.delete()) {
                        logger.debug(TextBuilders.newStringBuilder("Unable to delete file ").append(file.getName()).toString());
                    }
                } else {
                    // Timestamp newly archived files
                    newFile.setLastModified(System.currentTimeMillis());
                }
            }
        }
        return size;
    }

    /**
     * Writes the map file for the cached response.
     *
     * @return True if map file successfully written, false otherwise.
     */
    public boolean writeMapFile() {
        // Without a reference there is no map file name, so false is returned and the caller
        // renames instead.
        if (reference != null) {
            CacheMapFile cmf = new CacheMapFile(reference, directory);
            try {
                cmf.writeReference(file.getName());
                return true;
            } catch (NotFoundException nf) {
                logger.warn(TextBuilders.newStringBuilder("Unable to create mapfile for ").append(file.toString()).toString(), nf);
                return false;
            }
        }
        return false;
    }

    /**
     * Delete this file if its not permanent and has no reference
     *
     * @throws SecurityException
     */
    public void deleteIfTemporary() throws SecurityException {
        if (file.exists() && !permanent) {
            // Entries with a reference are kept, since a map file may point at them.
            if (reference == null) {
                if (!file.delete()) {
                    logger.debug(TextBuilders.newStringBuilder("Unable to delete file ").append(file.getName()).toString());
                }
            }
        }
    }

    public final void handleWriteError(Exception e) throws IOException {
        // Only "EMFILE" failures, running out of file handles, are rethrown here; other write
        // errors are left to writeBytes.
        if ((e instanceof IOException) && (e.getMessage() != null) && (e.getMessage().contains("EMFILE"))) {
            throw (IOException) e;
        }
    }

    public File getFile() {
        return file;
    }

    public boolean isPermanent() {
        return permanent;
    }

    /** Whether the entry needs no rewrite: it is permanent or its file has been written. */
    public boolean isCurrent() {
        return permanent || file.exists();
    }

    /**
     * Renames entry to be like the entry provided
     *
     * @param reference name of the map file written for this entry
     * @param newPath new file name within the directory
     * @throws AlreadyExistsException
     */
    public void rename(String reference, String newPath) throws AlreadyExistsException {

        this.reference = reference;
        File newFile = new File(directory, newPath);

        int i = 0; // Try 5 times to create a file with a unique name
        // Up to five attempts; if all fail the entry keeps its old file while reference is already
        // set.
        while (i < 5) {
            UniqueFile uniqueNewFile = new UniqueFile(newFile.toString());
            File uniqueFile = new File(uniqueNewFile.path);
            // If the rename fails, the old file (which should still be there)
            // is used.
            if (!file.exists() || file.renameTo(uniqueFile)) {
                file = uniqueFile;
                break;
            }
            i++;
        }
    }

    public void writeBytes(byte[] buffer, boolean append) throws IOException {
        // Permanent entries are never written to.
        if (!permanent) {
            OutputStream fos = null;
            try {
                fos = new BufferedOutputStream(new FileOutputStream(file, append));
                fos.write(buffer);

            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
                handleWriteError(e);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        logger.error("Error closing stream", e);
                        throw e;
                    }
                }
            }
        }

    }
}
