/*
 * Named event handler that, when its event matches, rereads the STATS_BY_APP boolean preference
 * and copies it to two places: the ProxyServer's compression setting and the static
 * DataUsageAggregator.statsByApp flag.
 */
package app.di;

import android.util.Log;

import com.velledex.manager.datausage.DataUsageAggregator;
import com.velledex.utilities.MelvinorPreference;

import app.cache.manager.NamedEventHandler;
import app.network.captiveprobe.ProxyServer;
import app.preferences.ConfigEntry;
import app.preferences.PreferenceService;

public class StatsByAppHandler extends NamedEventHandler {
    public final PreferenceService preferences;
    public final ProxyServer statsStore;

    public StatsByAppHandler(AppModule module, String statsByApp, PreferenceService preferences, ProxyServer statsStore) {
        // The string passed in is handed to NamedEventHandler as this handler's name.
        super(statsByApp);
        this.preferences = preferences;
        this.statsStore = statsStore;
    }

    @Override
    public void handleMatchedEvent(ConfigEntry value) {
        // The value argument is ignored, and the flag is reread from preferences instead.
        boolean statsByApp = preferences.getBoolean(MelvinorPreference.STATS_BY_APP);

        Log.w("SharedPreferences", "ProcReader: " + statsByApp);
        statsStore.setCompression(statsByApp);
        // This static field is shared process-wide, so the last handled event wins for every
        // DataUsageAggregator user.
        DataUsageAggregator.statsByApp = statsByApp;
    }

}
