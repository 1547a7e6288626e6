/*
 * Carries the control state, preferences and connection store that ServiceStateManager.disconnect
 * reads to decide on and carry out an auto-reenable. It holds only these references and a shared
 * logger.
 */
package app.cache.manager;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.preferences.PreferenceService;

public class AutoReenableHelper {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(AutoReenableHelper.class.getName());
    public final PreferenceService prefs;
    public final ConnectionStore controller;
    public final CacheManagerControl state;

    public AutoReenableHelper(CacheManagerControl state, PreferenceService prefs, ConnectionStore controller){
        this.state = state;
        this.prefs = prefs;
        this.controller = controller;
    }
}
