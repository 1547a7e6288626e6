/*
 * Keeps per-Wi-Fi-network state in three private SharedPreferences files. ssid_preferences holds
 * warning counts per SSID plus a few fixed keys, autosecure_preferences maps SSID to BSSID for
 * auto-secured networks, and open_ssid_ignored_preferences holds ignore counts. Shared settings
 * are read through the inherited preferences service, and retry counts come from
 * WifiSessionTracker. Every write uses commit(), which writes synchronously. The current SSID and
 * BSSID come from the Wi-Fi system service, and SSID lookups are cached across all instances for
 * one second.
 */
package app.di;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.cache.manager.SsidCountRecorder;
import app.cache.manager.WifiSessionTracker;
import app.lifecycle.ConnectivityUtils;
import app.preferences.PreferenceService;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.Map;
import java.util.Set;

public class WifiSecurityPreferences extends WifiSessionTracker {
    public Context context;
    /**
     * A one-element array that serves both as the lock and as the mutable timestamp of the last
     * SSID lookup. Like cachedSsid, it is shared by all instances.
     */
    public static final long[] ssidLookupTime = new long[]{0L};
    public static String cachedSsid = "";
    public SharedPreferences ssidPreferences;
    public SharedPreferences autoSecurePreferences;
    public SharedPreferences openSsidIgnoredPreferences;

    public WifiSecurityPreferences(Context context, SsidCountRecorder ssidCountRecorder, PreferenceService preferenceService) {
        super(ssidCountRecorder, preferenceService);
        this.context = context;
        this.ssidPreferences = context.getSharedPreferences("ssid_preferences", 0);
        this.autoSecurePreferences = context.getSharedPreferences("autosecure_preferences", 0);
        this.openSsidIgnoredPreferences = context.getSharedPreferences("open_ssid_ignored_preferences", 0);
    }

    @Override
    public int getSsidConnectionCount(String ssid) {
        // A null SSID, or AUTO_WHITELIST_SECURE_WIFIS being on, returns the parent's retry count
        // instead of the stored per-SSID count. Unknown SSIDs count as 0.
        if (ssid == null || this.preferences.getBoolean(MelvinorPreference.AUTO_WHITELIST_SECURE_WIFIS)) {
            return this.getRetryCount();
        } else {
            return this.ssidPreferences.getInt(ssid, 0);
        }
    }

    @Override
    public boolean hasWifiConnection() {
        // Defaults to true. setAutoWhitelistEnabled writes this same key, and isEnabled reads it.
        return this.ssidPreferences.getBoolean("warn_unsecured_network", true);
    }

    @Override
    public boolean isAutoSecuredConnection(String ssid, boolean shouldCheckProtect) {
        // A blacklisted SSID returns false before any whitelist or protect setting is considered.
        Set<String> blacklist = preferences.getStringSet(MelvinorPreference.SSID_AUTO_SECURE_BLACKLIST);
        if (blacklist != null && blacklist.contains(ssid)) {
            return false;
        }
        // Otherwise the result is true if addSecuredSsid stored the SSID, if the SSID is in the
        // whitelist preference, or if shouldCheckProtect is set and PROTECT_SECURE_WIFIS is on.
        return autoSecurePreferences.contains(ssid)
                || preferences.getStringSet(MelvinorPreference.SSID_AUTO_SECURE_WHITELIST).contains(ssid)
                || (shouldCheckProtect && preferences.getBoolean(MelvinorPreference.PROTECT_SECURE_WIFIS));
    }

    @Override
    public void removeSecuredSsid(String ssid) {
        this.autoSecurePreferences.edit().remove(ssid).commit();
    }

    @Override
    public void addSecuredSsid(String ssid, String bssid) {
        this.autoSecurePreferences.edit().putString(ssid, bssid).commit();
    }

    /**
     * countWhenReset is only the starting value for an SSID with no stored count; an SSID that
     * already has a count just gets threshold added. Example: configured=3, default=3, existing=1,
     * resetCount=false gives countWhenReset=2, so a new SSID with threshold 1 is stored as 3. With
     * resetCount=true, configured=existing=5 and default=3, countWhenReset is also 2.
     */
    @Override
    public void recordSsidWarning(String ssid, boolean resetCount, int threshold) {
        int configuredCount = getRetryCount();
        int proceedWithoutTimesDefault = MoboConfigInstance.get().getGlobal().getNotifications().getAddSecuritySecureNetworkProceedWithoutTimes();
        int existingCount = getInsecureProceedWithoutTimes();
        int countWhenReset = 0;

        if (resetCount) {
            if (configuredCount == existingCount) {
                countWhenReset = existingCount - proceedWithoutTimesDefault;
            }
        } else if (configuredCount != existingCount && configuredCount == proceedWithoutTimesDefault) {
            countWhenReset = proceedWithoutTimesDefault - existingCount;
        }

        int updatedCount = this.ssidPreferences.getInt(ssid, countWhenReset) + threshold;
        this.ssidPreferences.edit().putInt(ssid, updatedCount).commit();
    }

    @Override
    public void setAutoWhitelistEnabled(boolean enabled) {
        this.ssidPreferences.edit().putBoolean("warn_unsecured_network", enabled).commit();
    }

    @Override
    public String getServerUrl() {
        // Returns an empty string when the key was never written by setServerUrl.
        return this.ssidPreferences.getString("manually_secured_ssid", "");
    }

    @Override
    public void setServerUrl(String bssid) {
        this.ssidPreferences.edit().putString("manually_secured_ssid", bssid).commit();
    }

    @Override
    public String getDeviceId() {
        // Returns the connected network's BSSID, or null when the Wi-Fi service or its connection
        // info is unavailable. The NotFoundException is thrown and caught locally only to route to
        // that null.
        try {
            WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo;
            if (wifiManager != null) {
                connectionInfo = wifiManager.getConnectionInfo();
            } else {
                connectionInfo = null;
            }
            if (connectionInfo == null) {
                throw new NotFoundException("Unable to get WifiInfo, maybe WiFi not connected");
            }
            return connectionInfo.getBSSID();
        } catch (NotFoundException notFoundException) {
            return null;
        }
    }

    @Override
    public void setLastSentTime(long currentTime) {
        this.ssidPreferences.edit().putLong("manually_secured_ssid_disconnect_time", currentTime).commit();
    }

    @Override
    public void setIgnoredSsid(String ssid) {
        addPending(ssid);
    }

    /**
     * Counts ignores in the separate ignored file, starting at 1 for a new SSID, so ignoring the
     * same SSID twice stores 2.
     */
    @Override
    public void addPending(String ssid) {
        if (this.openSsidIgnoredPreferences.contains(ssid)) {
            int ignoredCount = this.openSsidIgnoredPreferences.getInt(ssid, 0);
            this.openSsidIgnoredPreferences.edit().putInt(ssid, ignoredCount + 1).commit();
            return;
        }
        this.openSsidIgnoredPreferences.edit().putInt(ssid, 1).commit();
    }

    @Override
    public long getNextRunTime() {
        return this.ssidPreferences.getLong("manually_secured_ssid_disconnect_time", 0);
    }

    @Override
    public void removePending(String ssid) {
        // Resets the SSID's warning count to 0 but keeps the key, unlike isSet, which removes it.
        this.ssidPreferences.edit().putInt(ssid, 0).commit();
    }

    @Override
    public boolean isSet(String ssid) {
        // Removes the SSID's entry from ssid_preferences and returns whether the commit succeeded.
        return this.ssidPreferences.edit().remove(ssid).commit();
    }

    @Override
    public boolean isEnabled() {
        return hasWifiConnection();
    }

    @Override
    public String getLocale() {
        return getCurrentSsid();
    }

    public String getCurrentSsid() {
        synchronized (ssidLookupTime) {
            // Re-reads the SSID only when more than 1000 ms have passed since the last lookup.
            // Because the timestamp starts at 0, the first call always looks it up; a call 500 ms
            // later returns the cached value. Synchronizing on the shared array means concurrent
            // callers in any instance do at most one lookup per window.
            if (System.currentTimeMillis() - ssidLookupTime[0] > 1000) {
                cachedSsid = ConnectivityUtils.getWifiSsid(this.context);
                ssidLookupTime[0] = System.currentTimeMillis();
            }

            return cachedSsid;
        }
    }

    @Override
    public Map<String, ?> getPreferenceMap() {
        // Exposes every entry of ssid_preferences, so fixed keys such as warn_unsecured_network
        // appear alongside the per-SSID counts.
        return this.ssidPreferences.getAll();
    }
}
