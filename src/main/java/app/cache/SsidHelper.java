package app.cache;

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
}
