/*
 * Bundles the preference store, global config, debug flag and process id that
 * AbstractCacheManager.onInitialized reads. The pid is compared with the stored last pid, and the
 * disable threshold and period come from globalConfig.
 */
package app.cache.manager;

import app.preferences.PreferenceService;

import com.velledex.common.config.GlobalConfig;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

/**
 * Holds the state used to detect unexpected initializations.
 */
public class ManagerRestartTracker {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ManagerRestartTracker.class.getSimpleName());

    public final PreferenceService preferences;
    public final GlobalConfig globalConfig;
    public final boolean debugEnabled;
    public int pid;

    /**
     * Copied from LAST_SHUTDOWN_TIMESTAMP by onInitialized; -1 means no shutdown time was
     * recorded.
     */
    public long lastShutdownTime;

    public ManagerRestartTracker(PreferenceService preferences, GlobalConfig globalConfig, boolean debugEnabled, int pid) {
        this.preferences = preferences;
        this.globalConfig = globalConfig;
        this.debugEnabled = debugEnabled;
        this.pid = pid;
    }

}
