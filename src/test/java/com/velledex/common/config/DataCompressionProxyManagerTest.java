package com.velledex.common.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.WifiSecurityType;

import app.network.LoopbackSetup;
import app.preferences.ConnectionInfo;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataCompressionProxyManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The forwarding config PassThroughHandler.register decides by: with Secure Wi-Fi on, an open
     * Wi-Fi network is forwarded through the Secure Wi-Fi proxy, a secured one only once secured
     * networks are protected too, and nothing while the user has the service off.
     */
    @Test
    public void secureWifiForwardsOpenNetworksAndSecuredOnesWhenProtected() throws Exception {
        LoopbackSetup.loadBaseConfig(tmp);
        PreferenceService prefs = LoopbackSetup.preferences();
        prefs.putBoolean(MelvinorPreference.ENABLED, true);
        prefs.putBoolean(MelvinorPreference.WIFI_PRIVACY, true);
        prefs.putBoolean(MelvinorPreference.ALLOW_WIFI_COMPRESSION, false);
        prefs.putBoolean(MelvinorPreference.PROTECT_SECURE_WIFIS, false);
        prefs.putString(MelvinorPreference.WIFI_NETWORKS_TO_SECURE, "1");
        NetworkPolicy policy = LoopbackSetup.fake(NetworkPolicy.class,
                (p, m, a) -> m.getName().equals("isReady") || m.getName().equals("isEnabled") ? true : null);
        ConnectionInfo open = new ConnectionInfo(ConnectionType.WIFI, WifiSecurityType.NON_SECURED.toString(), "NONE");
        ConnectionInfo secured = new ConnectionInfo(ConnectionType.WIFI, WifiSecurityType.SECURED.toString(), "WPA2");
        DataCompressionProxyManager manager = new DataCompressionProxyManager();

        DataCompressionProxyForwardingConfig config = manager.updateDcpConfig(open, prefs, policy);
        assertTrue(config instanceof WifiPrivacyOnlyProxyForwardingConfig && config.isEnableForwarding());
        assertFalse(manager.updateDcpConfig(secured, prefs, policy).isEnableForwarding());
        prefs.putBoolean(MelvinorPreference.PROTECT_SECURE_WIFIS, true);
        assertTrue(manager.updateDcpConfig(secured, prefs, policy).isEnableForwarding());
        prefs.putBoolean(MelvinorPreference.ENABLED, false);
        assertFalse(manager.updateDcpConfig(open, prefs, policy).isEnableForwarding());
    }
}
