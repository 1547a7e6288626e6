package app.preferences;

import com.velledex.utilities.MelvinorPreference;

/**
 * The shared-preference keys the settings screens and listeners name directly; each is the key of
 * its MelvinorPreference.
 */
public class PreferenceKeys {
    public static final String ENABLED_KEY = MelvinorPreference.ENABLED.getKey();
    public static final String enabledKey = ENABLED_KEY;
    public static final String THROTTLING_KEY = MelvinorPreference.THROTTLING_MAX_KBPS_OVERRIDE.getKey();
    public static final String WIFI_LOADBAL_PERCENT_KEY = MelvinorPreference.WIFI_LOADBAL_PERCENT.getKey();
    public static final String STATS_BY_APP_KEY = MelvinorPreference.STATS_BY_APP.getKey();
    public static final String CHROME_DCP_KEY = MelvinorPreference.CHROME_DCP_CACHING_ENABLE.getKey();
    public static final String ENABLE_CHROME_DCP_CACHING = CHROME_DCP_KEY;
    public static final String DNS_PREF_KEY = MelvinorPreference.DNS_PRIMARY_DNS_IP.getKey();
    public static final String DNS_SECONDARY_KEY = MelvinorPreference.DNS_SECONDARY_DNS_IP.getKey();
    public static final String DEBUG_MODE_KEY = MelvinorPreference.DEBUG_MODE.getKey();
    public static final String OPTIMIZATION_LEVEL_KEY = MelvinorPreference.OPTIMIZATION_LEVEL.getKey();
    public static final String DCP_REGION_KEY = MelvinorPreference.DCP_SERVER_REGION.getKey();
    public static final String DUPLICATE_RESPONSE_KEY = MelvinorPreference.DUPLICATE_RESPONSE.getKey();
    public static final String DUPLICATE_RESPONSE_DETECTION = DUPLICATE_RESPONSE_KEY;
    public static final String PER_SITE_KEY = MelvinorPreference.GUI_PER_SITE_SHOWING.getKey();
    public static final String WIFI_PRIVACY = MelvinorPreference.WIFI_PRIVACY.getKey();
}
