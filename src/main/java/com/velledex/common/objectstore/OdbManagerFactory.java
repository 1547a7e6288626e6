/*
 * Opens an ODBManager on a database file. When opening fails and reset is allowed, it renames the
 * bad file aside and retries with numbered backup copies. backup rotates older copies and then
 * copies the live file to the version-0 backup name. Recovery copies one backup over the live path
 * and opens it again through init with allowReset false, so each backup is tried once and never
 * triggers another reset. init and the version-taking initBackup are synchronized on the class.
 */
package com.velledex.common.objectstore;

import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.utilities.logging.MoboLogger;

import app.entity.Entity;
import app.preferences.FileUtils;
import app.util.text.TextBuilders;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;

public class OdbManagerFactory {
    private static final String FNAME_BACKUP_EXT = "bkup";
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(OdbManagerFactory.class.getName());
    public static final int MAX_BACKUP_VERSIONS = 10;

    public static void backup(String path) throws IOException {
        // Existing backups are rotated first, with MAX_BACKUP_VERSIONS - 1 = 9 passed as the
        // count, and only then is the live file copied to the version-0 name.
        FileUtils.rotateBackups(getBackupName(path, 0), MAX_BACKUP_VERSIONS - 1);
        FileUtils.copyFileByPath(path, getBackupName(path, 0));
    }

    private static String getBackupName(String path, int version) {
        // Version 0 or below maps to "path.bkup"; version 3 maps to "path.bkup.3".
        if (version < 1) {
            return TextBuilders.concatThreeStrings(path, ".", "bkup");
        }
        return path + ".bkup." + version;
    }

    public static synchronized ODBManager init(String path, int port, String user, String pw, List<Class<? extends Entity>> allClasses, boolean allowReset) throws ObjectManagerException {
        try {
            return new ODBManager(path, port, user, pw, allClasses);
        } catch (ObjectManagerException first) {
            if (allowReset) {
                // The result of the rename is ignored; backups are tried whether or not the bad
                // file was moved.
                resetFile(path, true);
                return initBackup(path, port, user, pw, allClasses);
            }
            // Without allowReset the original open failure reaches the caller unchanged.
            throw first;
        }
    }

    private static ODBManager initBackup(String path, int port, String user, String pw, List<Class<? extends Entity>> allClasses) throws ObjectManagerException {
        // Tries versions 0 through 9 in order and returns the first that opens; a copy failure or
        // a failed open is logged and the next version is tried.
        for (int i = 0; i < 10; i++) {
            try {
                return initBackup(i, path, port, user, pw, allClasses);
            } catch (IOException e) {
                LOGGER.error(TextBuilders.newStringBuilder("Error opening ODB: ").append(e.getMessage()).toString());
            } catch (ObjectManagerException ex) {
                LOGGER.error("Bad ODB, skipping: version=" + i, ex);
            }
        }
        // Once all ten versions fail, this exception replaces the first open failure.
        throw new ObjectManagerException("No valid backups found");
    }

    private static boolean renameFile(String path) {
        File fd = new File(path);
        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy-HHmmss");
        // The new name is the old file name plus a month-day-year-hourminutesecond stamp, placed
        // in the same directory.
        String nn = fd.getName() + "." + df.format(Calendar.getInstance().getTime());
        File dest = new File(fd.getAbsoluteFile().getParent(), nn);
        // A missing file counts as success: nothing is renamed, but the "Renamed" message is still
        // logged with the unused name.
        if (fd.exists() && !fd.renameTo(dest)) {
            LOGGER.error(TextBuilders.newStringBuilder("Unable to rename ODB: ").append(fd.toString()).toString());
            return false;
        }
        LOGGER.info(TextBuilders.newStringBuilder("Renamed ODB: ").append(dest.toString()).toString());
        return true;
    }

    public static boolean resetFile(String path, boolean backup) {
        if (backup) {
            return renameFile(path);
        }
        // Without backup the file is deleted, and File.delete's result is returned.
        return new File(path).delete();
    }

    private static void restoreBackup(String path, int version) throws IOException {
        // Overwrites the live database path with the chosen backup copy.
        FileUtils.copyFileByPath(getBackupName(path, version), path);
    }

    private static synchronized ODBManager initBackup(int version, String path, int port, String user, String pw, List<Class<? extends Entity>> allClasses) throws ObjectManagerException, IOException {
        LOGGER.warn("Using backup version: " + version);
        restoreBackup(path, version);
        // allowReset false means a bad backup throws straight back to the loop in initBackup
        // instead of renaming the file and starting recovery again.
        return init(path, port, user, pw, allClasses, false);
    }
}
