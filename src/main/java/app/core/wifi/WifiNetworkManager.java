package app.core.wifi;

/**
 * The SSID side of the Wi-Fi security preferences, as the heads-up prompt and the service state
 * see it: the joined SSID, and the SSIDs the user was prompted about or chose to ignore.
 */
public interface WifiNetworkManager {

    String getCurrentSsid();

    void setIgnoredSsid(String ssid);

    void setPromptedSsid(String ssid, boolean secured, int count);
}
