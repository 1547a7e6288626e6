package app.cache.manager;

import app.network.LoopbackSetup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.melvinor.welviza.preload.wifisecurity.PreloadValroVoIntentService;
import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.utilities.Constants;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.WifiSecurityType;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import app.billing.product.ProductSnapshot;
import app.di.WifiSecurityPreferences;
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
        PreferenceService preferences = LoopbackSetup.preferences();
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

    /** On joining a Wi-Fi (connection change), an open network gets the heads-up warning, a secure one none. */
    @Test
    public void openWifiIsWarnedInAHeadsUpAndSecureWifiIsNot() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Cafe");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        PreloadValroVoIntentService service = Robolectric.buildIntentService(PreloadValroVoIntentService.class).create().get();
        service.moboSharedPrefs.putBoolean(MelvinorPreference.WIFI_PRIVACY, true);
        // The user holds a Secure Wi-Fi subscription offer but no active licence.
        ProductLicense offer = new ProductLicense(0L);
        offer.setLicenseType(LicenseType.SUBSCRIPTION);
        ProductSnapshot snapshot = new ProductSnapshot();
        snapshot.loaded = true;
        snapshot.licenses = Collections.singletonList(offer);
        Intent joined = new Intent().putExtra("extraInfo", Constants.StateChangeReason.CONNECTION_CHANGE.ordinal());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        service.networkState.currentType = ConnectionType.WIFI;
        service.networkState.currentSubType = WifiSecurityType.SECURED.toString();
        service.networkState.applyConnectionChange(false);
        service.onHandleIntent(snapshot, joined);
        assertNull(shadowOf(notifications).getNotification(2231));

        service.networkState.currentSubType = WifiSecurityType.NON_SECURED.toString();
        service.networkState.applyConnectionChange(false);
        service.onHandleIntent(snapshot, joined);
        assertNotNull(shadowOf(notifications).getNotification(2231));
    }
}
