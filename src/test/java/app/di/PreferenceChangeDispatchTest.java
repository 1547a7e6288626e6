package app.di;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.melvinor.welviza.preload.PreloadApplication;
import com.velledex.logger.LogLevel;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.di.InjectorComponent;
import app.cache.manager.ClientControl;
import app.network.LoopbackSetup;
import app.network.captiveprobe.SessionListener;
import app.preferences.ConfigEntry;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceService;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A changed preference reaches the settings controller's reaction to that preference (switch by ordinal). */
@RunWith(RobolectricTestRunner.class)
public class PreferenceChangeDispatchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void changedPreferenceReachesItsHandler() throws Exception {
        LoopbackSetup.loadBaseConfig(tmp);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceService prefs = LoopbackSetup.preferences();
        SharedPreferencesStore store = new SharedPreferencesStore(PreferenceManager.getDefaultSharedPreferences(app));
        int[] bufferSize = {-1};
        Boolean[] doubleTap = {null};
        SessionListener session = LoopbackSetup.fake(SessionListener.class, (p, m, a) -> {
            if (m.getName().equals("setBufferSize")) bufferSize[0] = (Integer) a[0];
            if (m.getName().equals("setPaused")) doubleTap[0] = (Boolean) a[0];
            return null;
        });
        ClientControl redirect = LoopbackSetup.fake(ClientControl.class, (p, m, a) ->
                m.getName().equals("getRedirectState") ? NetworkTrafficRedirectingState.STARTED : null);
        CacheSettingsController controller = new CacheSettingsController(app, prefs, store, null, null, null, null, null,
                null, redirect, session, null, null, null, null, null, null, null, null, null);
        PreferenceResolver resolver = new PreferenceResolver();

        prefs.putString(MelvinorPreference.LOG_LEVEL, "5");
        controller.onEvent(new ConfigEntry(store, MelvinorPreference.LOG_LEVEL.getKey(), resolver));
        assertEquals(LogLevel.DEBUG, MoboLogger.INSTANCE.getLogLevel());

        prefs.putInt(MelvinorPreference.WIFI_LOADBAL_WIFITHRESHOLD, 42);
        controller.onEvent(new ConfigEntry(store, MelvinorPreference.WIFI_LOADBAL_WIFITHRESHOLD.getKey(), resolver));
        assertEquals(42, bufferSize[0]);

        // Double tap reaches the bonding session's double-tap setter (setPaused, as SettingsFragment hands it DOUBLE_TAP).
        prefs.putBoolean(MelvinorPreference.DOUBLE_TAP, true);
        controller.onEvent(new ConfigEntry(store, MelvinorPreference.DOUBLE_TAP.getKey(), resolver));
        assertEquals(Boolean.TRUE, doubleTap[0]);

        // An MTU change while redirecting restarts the tunnel (command 115).
        controller.onEvent(new ConfigEntry(store, MelvinorPreference.VPN_MTU.getKey(), resolver));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent restart = sent.get(sent.size() - 2);
        assertEquals(115, restart.getIntExtra("command", 0));
        assertEquals("MTU changed", restart.getStringExtra("string"));
    }

    /** A console address that is not in the shipped list keeps the admin and download URLs, and the change is still announced. */
    @Test
    public void unlistedConsoleAddressIsStillAnnounced() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CacheSettingsController controller = ((InjectorComponent) ((PreloadApplication) app).component).appComponentFactory.get();
        String adminUrl = controller.prefStore.getString(MelvinorPreference.ADMIN_URL);
        controller.prefStore.putString(MelvinorPreference.MMC_ADDRESS, "console.example");
        controller.onEvent(new ConfigEntry(controller.localPreferences, MelvinorPreference.MMC_ADDRESS.getKey(), new PreferenceResolver()));
        assertEquals(adminUrl, controller.prefStore.getString(MelvinorPreference.ADMIN_URL));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(MelvinorPreference.MMC_ADDRESS.getKey(), sent.get(sent.size() - 1).getStringExtra("preference_key"));
    }
}
