/*
 * Tracks when a reload window ends and how long an extension lasts; the end time is read under a
 * lock on its own holder array, while the extension length is a plain field set by configure.
 */
package app.cache.config;

import com.velledex.common.config.AppConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public class ReloadWindow {


    // object fields ---------------------------------------------------------------------------


    public final static Logger logger = MoboLogger.INSTANCE.getLogger(ReloadWindow.class.getName());


    public final boolean reloadEnabled;

    public long extensionWindowSeconds = 0;

    /**
     * End of the reload window in milliseconds since the epoch. The array also serves as the
     * lock that guards its value.
     */
    public Long[] reloadWindowEnd = new Long[] { 0L };


    // constructors ----------------------------------------------------------------------------


    public ReloadWindow(boolean reloadEnabled) {
        this.reloadEnabled = reloadEnabled;
    }


    // public methods --------------------------------------------------------------------------


    public boolean isInReloadWindow() {
        boolean isInReloadWindow = false;
        synchronized(reloadWindowEnd) {
            // The initial end of 0 keeps this false until some caller stores a later time.
            isInReloadWindow = System.currentTimeMillis() < reloadWindowEnd[0];
        }
        if(logger.isDebugEnabled())
            logger.debug("isInReloadWindow=" + isInReloadWindow);
        return isInReloadWindow;
    }


    public void configure(CacheOptions requestConfig, AppConfig appConfig) {
        // Only no-store requests set the extension, falling back to 60 seconds when the cache
        // config has none; otherwise the previous value, initially 0, stays.
        if(requestConfig.noStore) {
            try {
                extensionWindowSeconds = appConfig.getCache().getReloadExtensionWindowSeconds();
            } catch(NotFoundException e) {
                extensionWindowSeconds = 60;
            }
        }
    }

}
