package app.cache;

import app.preferences.StringUtils;

/**
 * Network names as the notifications show them.
 */
public final class SsidHelper {

    private SsidHelper() {
    }

    /**
     * True unless the name already ends in "wifi" or "wi-fi" (any case), so "Home" is shown as
     * "Home Wi-Fi" while "HomeWiFi" stays as it is.
     */
    public static boolean needsWifiSuffix(String ssid) {
        String nameLower = ssid.toLowerCase();
        return !(nameLower.endsWith("wifi") || nameLower.endsWith("wi-fi"));
    }

    /**
     * The connection's name as the notifications show it: on Wi-Fi the SSID, "Home" becoming
     * "Home Wi-Fi"; an empty name falls back to "Cellular".
     */
    public static String connectionName(boolean wifi, String name) {
        if (wifi && needsWifiSuffix(name)) {
            return name + " Wi-Fi";
        }
        return StringUtils.isEmpty(name) ? "Cellular" : name;
    }
}
