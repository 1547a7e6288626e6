/*
 * Receives a MoboConfig status object, logs a reload warning and forces the CachedPreferences it
 * was built with to rebuild its cache. The AppModule argument is accepted but not stored.
 */
package app.di;

import android.util.Log;

import com.velledex.common.config.MoboConfig;

import app.preferences.Callback;
import app.preferences.CachedPreferences;

public class ConfigReloadCallback implements Callback {

    public final CachedPreferences cachedPreferences;

    public ConfigReloadCallback(AppModule appModule, CachedPreferences cachedPreferences) {
        this.cachedPreferences = cachedPreferences;
    }

    @Override
    public void callback(Object status) {
        // The cast throws ClassCastException for any status that is not a MoboConfig.
        MoboConfig config = (MoboConfig) status;
        Log.w("MoboConfig", "reload...");
        cachedPreferences.reloadCache(true);
    }

}
