/*
 * Holds a single ODBManager for the process. The first get call opens it from the global DB
 * config, and deinit clears it so that a later get opens a fresh one. get and deinit are
 * synchronized on the class, and INSTANCE is volatile. Relative database file names are resolved
 * against the user directory. A path stored with setPath changes only what getPath reports,
 * because get and getOdbSize always build their path from the configured file name.
 */
package com.velledex.common.objectstore;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import app.entity.Entity;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class OdbMainInstance {
    /**
     * Null until the first successful get, and null again after deinit succeeds.
     */
    private static volatile ODBManager INSTANCE;
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(OdbMainInstance.class.getName());
    private static String _g_path = null;
    /**
     * Handed to the factory only when get is called with allClasses true; otherwise null is
     * passed.
     */
    public static final List<Class<? extends Entity>> DATABASE_ALL_CLASSES = new LinkedList<>();

    static {
        DATABASE_ALL_CLASSES.add(Preferences.class);
        DATABASE_ALL_CLASSES.add(Account.class);
    }

    public static synchronized void deinit() {
        if (INSTANCE != null) {
            try {
                INSTANCE.deinit();
                INSTANCE = null;
            } catch (Exception e) {
                // If INSTANCE.deinit throws, the assignment to null is skipped, so the old manager
                // stays cached and the cause is rethrown wrapped in IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
    }

    public static synchronized ODBManager get() throws ObjectManagerException {
        return get(false, false);
    }

    /**
     * An absolute path is returned as given; otherwise its text is appended directly to
     * MoboPaths.USER_DIR with no separator added, so "odb.db" becomes USER_DIR + "odb.db".
     */
    public static String getDefaultPath(String path) {
        File f = new File(path);
        if (f.isAbsolute()) {
            return f.getPath();
        }
        return MoboPaths.USER_DIR + f.getPath();
    }

    public static long getOdbSize() {
        String odbFile = getDefaultPath(MoboConfigInstance.get().getGlobal().getDb().getDbFileName());
        // File.length gives 0 when the file does not exist.
        return new File(odbFile).length();
    }

    public static String getPath() {
        // Read once into a local so the null check and the returned value agree.
        String localPath = _g_path;
        return localPath == null ? getDefaultPath(MoboConfigInstance.get().getGlobal().getDb().getDbFileName()) : localPath;
    }

    public static void setPath(String path) {
        _g_path = path;
    }

    /**
     * Once a manager exists, both flags are ignored; otherwise ODBManager.init(config) runs before
     * the factory opens the file, and allowReset lets the factory fall back to backups.
     */
    public static synchronized ODBManager get(boolean allClasses, boolean allowReset) throws ObjectManagerException {
        if (INSTANCE != null) {
            return INSTANCE;
        }
        GlobalConfig.DbConfig config = MoboConfigInstance.get().getGlobal().getDb();
        ODBManager.init(config);
        INSTANCE = OdbManagerFactory.init(getDefaultPath(config.getDbFileName()), config.getDbPort(), config.getDbUser(), config.getDbPw(), allClasses ? DATABASE_ALL_CLASSES : null, allowReset);
        return INSTANCE;
    }
}
