/*
 * Manages the blacklist_downloads directory under the user directory: openOutput writes a
 * download, removeFile deletes one, and forEachFile replays the stored files in sorted name order.
 * Both openOutput and removeFile reduce their argument through FileNameUtils.getName, so the same
 * URL maps to the same file.
 */
package app.cache.blacklist;

import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import app.cache.common.io.FileNameUtils;
import app.preferences.Callback;
import app.cache.files.DirectoryLister;
import app.cache.files.ReaderOpener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;

/**
 * Stores downloaded blacklist files in a directory under the user directory.
 */
public class DownloadDirectory {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(DownloadDirectory.class.getName());

    public final File directory;
    public final ReaderOpener readerOpener;

    public DownloadDirectory(ReaderOpener readerOpener) {
        directory = new File(new StringBuilder().append(MoboPaths.USER_DIR.toString())
                .append(File.separator).append("blacklist_downloads").toString());
        // Creates the directory if missing; an existing one is left as is.
        directory.mkdirs();
        this.readerOpener = readerOpener;
    }

    /**
     * Runs callback on each file storage object in the directory,
     * in alphabetical order.
     */
    public void forEachFile(Callback<File> callback) {
        ArrayList<String> names = new ArrayList<String>();
        // FileNameCollector's accept adds every name it is offered and returns false, so names are
        // gathered through the filter itself.
        new DirectoryLister(directory, readerOpener).listFileNames(new FileNameCollector(this, names));
        // Plain String order, so uppercase sorts before lowercase, e.g. "B" before "a".
        Collections.sort(names);
        for (String name : names) {
            logger.warn("Processing file " + name);
            File file = new File(directory, name);
            callback.callback(file);
        }
    }

    /**
     * Opens an output stream pointing at the given file.
     */
    public OutputStream openOutput(String fileName) throws IOException {
        // The caller must close the returned stream to flush its buffer.
        File file = new File(directory, FileNameUtils.getName(fileName));
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    /**
     * Removes an existing file.
     */
    public void removeFile(String oldFilename) {
        File file = new File(directory, FileNameUtils.getName(oldFilename));
        if (!file.delete()) {
            logger.warn(new StringBuilder("Unable to remove ").append(file.toString()).toString());
        } else {
            logger.warn(new StringBuilder("Removed ").append(file.toString()).toString());
        }
    }
}
