package app.proxy;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Sets the proxy in the saved Wi-Fi configurations: the proxy fields of one configuration, and the
 * WifiManager steps to list, save and reconnect.
 */
public abstract class ProxyHelper {
    public abstract ProxyResult readProxyStatus(WifiConfiguration config);

    public abstract boolean isProxyMatch(WifiConfiguration config, String host, int port);

    public abstract ProxyResult applyProxy(WifiConfiguration config, String host, int port, String exclude);

    public List<WifiConfiguration> getConfiguredNetworks(WifiManager wifiManager) {
        return wifiManager.getConfiguredNetworks();
    }

    public boolean saveConfiguration(WifiManager wifiManager, WifiConfiguration config) {
        return wifiManager.updateNetwork(config) != -1;
    }

    public boolean reconnect(WifiManager wifiManager) {
        return wifiManager.reconnect();
    }

    public int getNetworkId(WifiManager wifiManager) {
        return wifiManager.getConnectionInfo().getNetworkId();
    }
}
