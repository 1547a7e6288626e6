package app.cache.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.velledex.agent.messaging.model.ConnectionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import app.di.SharedPreferencesStore;
import app.di.WifiSecurityPreferences;
import app.preferences.DefaultPreferenceService;
import app.preferences.OptimizationLevelGuard;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceService;

/**
 * Secure Wi-Fi monitoring: an unsecured Wi-Fi is warned about in a new session until the SSID's
 * warnings reach the configured count, and rejoining within the session window is no new session.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSessionTrackerTest {

    @Test
    public void unsecuredWifiWarnedPerSessionUntilCountReached() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceResolver defaults = new PreferenceResolver();
        PreferenceService preferences = new DefaultPreferenceService(
                new SharedPreferencesStore(PreferenceManager.getDefaultSharedPreferences(context)), defaults, new OptimizationLevelGuard(defaults));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Cafe");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        WifiSecurityPreferences store = new WifiSecurityPreferences(context, new SsidCountRecorder(null), preferences);

        // Joining the Wi-Fi: a first session there, so the user is to be warned.
        store.clearAll();
        assertEquals("Cafe", store.getLocale());
        assertTrue(store.hasKey("Cafe"));

        // Each heads-up prompt counts as a warning; once they reach the configured number, no more.
        int times = store.getInsecureProceedWithoutTimes();
        store.setPromptedSsid("Cafe", false, times - 1);
        assertTrue(store.hasKey("Cafe"));
        store.setPromptedSsid("Cafe", false, 1);
        assertEquals(times, store.getSsidConnectionCount("Cafe"));
        assertFalse(store.hasKey("Cafe"));

        // Leaving Wi-Fi ends the session; the same SSID within the window is not a new session,
        // another one is.
        store.setConnectionType(ConnectionType.CELLULAR);
        assertFalse(store.isPending("Cafe"));
        assertTrue(store.isPending("Airport"));
        assertTrue(store.hasKey("Airport"));
    }
}
