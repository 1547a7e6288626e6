/*
 * Tracks Wi-Fi sessions and per-SSID warning counts by mapping the generic PreferenceStore and
 * WifiNetworkManager methods onto SSID bookkeeping that concrete subclasses store. clearAll
 * records a join and setConnectionType a departure; together they keep lastSsid and connectionType
 * and persist the last SSID with a timestamp. isPending compares that stored pair with the current
 * SSID against a configured session window. hasKey combines that result with the connection state,
 * the auto-whitelist preference and the SSID's connection count to decide whether to warn.
 */
package app.cache.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.WifiSecurityType;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import app.agent.PreferenceStore;
import app.core.wifi.WifiNetworkManager;
import app.preferences.Assertions;
import app.preferences.Callback;
import app.preferences.PreferenceService;

public abstract class WifiSessionTracker implements PreferenceStore, WifiNetworkManager {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(WifiSessionTracker.class.getSimpleName());
    public ConnectionType connectionType = null;
    public String lastSsid = null;
    public final SsidCountRecorder prefsHandler;
    public final PreferenceService preferences;
    /**
     * Session length in milliseconds, from the configured seconds: 300 seconds gives 300000.
     * Casting to long before multiplying keeps large values from overflowing int.
     */
    public final long sessionWindowMillis;

    public WifiSessionTracker(SsidCountRecorder ssidCountRecorder, PreferenceService preferenceService) {
        this.prefsHandler = ssidCountRecorder;
        this.preferences = preferenceService;
        this.sessionWindowMillis = ((long) MoboConfigInstance.get().getGlobal().getSecondsBeforeNewWifiSession()) * 1000;
    }

    public abstract void addSecuredSsid(String ssid, String connectionSubType);

    public abstract int getSsidConnectionCount(String ssid);

    public abstract boolean hasWifiConnection();

    public abstract boolean isAutoSecuredConnection(String ssid, boolean secureConnectionType);

    public abstract Map<String, ?> getPreferenceMap();

    public abstract void recordSsidWarning(String ssid, boolean shouldWarn, int warningCount);

    public abstract void removeSecuredSsid(String ssid);

    public abstract void setAutoWhitelistEnabled(boolean enabled);

    /**
     * An SSID the user chose to ignore is counted among the ignored networks.
     */
    @Override
    public void setIgnoredSsid(String ssid) {
        addPending(ssid);
    }

    /**
     * The prompt about an SSID counts as one warning for it.
     */
    @Override
    public void setPromptedSsid(String ssid, boolean secured, int count) {
        recordSsidWarning(ssid, secured, count);
    }

    public int getInsecureProceedWithoutTimes() {
        return MoboConfigInstance.get().getGlobal().getNotifications().getAddSecurityInsecureNetworkProceedWithoutTimes();
    }

    @Override
    public Callback<String> getPendingReports() {
        // Each pending report adds one count for the SSID; putTimeout, putIntValue and
        // setRetryCount call the same addCount with different flags and the caller's value.
        return new Callback<String>() {
            @Override
            public void callback(String ssid) {
                WifiSessionTracker.this.prefsHandler.addCount(ssid, true, false, 1);
            }
        };
    }

    public void saveLastConnectedWifi() {
        // Persists lastSsid and the current time only while an SSID is tracked; isPending later
        // reads both values.
        if (this.lastSsid != null) {
            this.preferences.putString(MelvinorPreference.LAST_CONNECTED_WIFI_SSID, this.lastSsid);
            this.preferences.putLong(MelvinorPreference.LAST_CONNECTED_WIFI_TIME, System.currentTimeMillis());
        }
    }

    @Override
    public int getRetryCount() {
        // The larger of the insecure and secure proceed-without limits: 3 and 5 give 5.
        return Math.max(getInsecureProceedWithoutTimes(), MoboConfigInstance.get().getGlobal().getNotifications().getAddSecuritySecureNetworkProceedWithoutTimes());
    }

    @Override
    public void putCredentials(String connectionKey, String connectionSubType, boolean autoWhitelist) {
        WifiSessionTracker.LOG.warn("setAutoSecure, ssid: {}, autoSecure: {}, connectionSubType: {}", connectionKey, Boolean.valueOf(autoWhitelist), connectionSubType);
        // The secured list changes only while auto-whitelisting is off and the sub-type equals the
        // SECURED name, ignoring case. autoWhitelist true adds the key, false removes it.
        if (!this.preferences.getBoolean(MelvinorPreference.AUTO_WHITELIST_SECURE_WIFIS) && connectionSubType.equalsIgnoreCase(WifiSecurityType.SECURED.toString())) {
            if (autoWhitelist) {
                addSecuredSsid(connectionKey, connectionSubType);
            } else {
                removeSecuredSsid(connectionKey);
            }
        }
    }

    @Override
    public void putTimeout(String key, int value) {
        this.prefsHandler.addCount(key, true, false, value);
    }

    @Override
    public void putIntValue(String key, int value) {
        this.prefsHandler.addCount(key, null, true, value);
    }

    @Override
    public void setRetryCount(String key, int value) {
        this.prefsHandler.addCount(key, false, false, value);
    }

    @Override
    public synchronized void setConnectionType(ConnectionType newType) {
        // Acts only while an SSID is tracked; otherwise nothing changes, not even connectionType.
        // The old SSID is saved only if the old type was Wi-Fi, then tracking is cleared.
        if (this.lastSsid != null) {
            WifiSessionTracker.LOG.warn("SSIDPref Callback: leaving wifi last={} > {}", this.lastSsid, newType);
            if (this.connectionType != null && this.connectionType.equals(ConnectionType.WIFI)) {
                Assertions.check(this.lastSsid != null);
                saveLastConnectedWifi();
            }
            this.lastSsid = null;
            this.connectionType = newType;
        }
    }

    @Override
    public synchronized void clearAll() {
        // the concrete subclass supplies the SSID currently joined
        String ssid = getCurrentSsid();
        WifiSessionTracker.LOG.warn("SSIDPref Callback: joining wifi={}", ssid);
        // Rejoining the same SSID refreshes its saved time. Joining a different one first closes
        // the old session through setConnectionType. Either way the new SSID, possibly null,
        // becomes lastSsid.
        if (this.lastSsid != null) {
            if (this.lastSsid.equals(ssid)) {
                // An empty SSID is not saved even when it matches.
                if (!(ssid == null || ssid.length() <= 0 || this.lastSsid == null)) {
                    saveLastConnectedWifi();
                }
            } else {
                setConnectionType(ConnectionType.WIFI);
            }
        }
        this.lastSsid = ssid;
        this.connectionType = ConnectionType.WIFI;
    }

    @Override
    public long getLastSentTime() {
        // Returns the session window length, not a timestamp.
        return this.sessionWindowMillis;
    }

    public boolean isWifiConnected() {
        return hasWifiConnection();
    }

    @Override
    public int getIntValue(String ssid, boolean isSecure, int withoutTimes) {
        // With auto-whitelisting on, returns 0 without recording a warning. Otherwise it records a
        // warning for a non-null SSID and returns that SSID's connection count. The log call
        // evaluates hasKey every time, because its arguments are computed first.
        if (this.preferences.getBoolean(MelvinorPreference.AUTO_WHITELIST_SECURE_WIFIS)) {
            return 0;
        }
        if (ssid != null) {
            recordSsidWarning(ssid, isSecure, withoutTimes);
        }
        int ssidCount = getSsidConnectionCount(ssid);
        WifiSessionTracker.LOG.warn("SSID count: SSID={}, count={}, shouldWarn={}", ssid, Integer.valueOf(ssidCount), Boolean.valueOf(hasKey(ssid)));
        return ssidCount;
    }

    @Override
    public void setEnabled(boolean boolValues) {
        // Forwards only while auto-whitelisting is off.
        if (!this.preferences.getBoolean(MelvinorPreference.AUTO_WHITELIST_SECURE_WIFIS)) {
            setAutoWhitelistEnabled(boolValues);
        }
    }

    @Override
    public boolean getBooleanValue(String ssid, boolean secureConnectionType) {
        Logger logger = WifiSessionTracker.LOG;
        if (logger.isDebugEnabled()) {
            logger.debug("autosecured={}, secureConnectionType={}", Boolean.valueOf(isAutoSecuredConnection(ssid, secureConnectionType)), Boolean.valueOf(secureConnectionType));
        }
        // True when auto-whitelisting is on, the connection is not secure, or the SSID is
        // auto-secured. A secure connection with whitelisting off and no auto-secure entry gives
        // false.
        return this.preferences.getBoolean(MelvinorPreference.AUTO_WHITELIST_SECURE_WIFIS) || !secureConnectionType || isAutoSecuredConnection(ssid, secureConnectionType);
    }

    @Override
    public List<String> getAllKeys() {
        Map<String, ?> preferencesMap = getPreferenceMap();
        ArrayList<String> filteredKeys = new ArrayList<>();
        for (String key : preferencesMap.keySet()) {
            // Keeps SSID keys whose count reached the insecure limit: with a limit of 3, a count
            // of 4 is kept and 2 dropped. The five bookkeeping keys are excluded before the cast,
            // so only the other values must be Integers.
            if (key != null && !key.equalsIgnoreCase("warn_unsecured_network") && !key.equalsIgnoreCase("number_secured_connections") && !key.equalsIgnoreCase("number_unsecured_connections") && !key.equalsIgnoreCase("manually_secured_ssid_disconnect_time") && !key.equalsIgnoreCase("manually_secured_ssid") && ((Integer) preferencesMap.get(key)).intValue() >= getInsecureProceedWithoutTimes()) {
                filteredKeys.add(key);
            }
        }
        return filteredKeys;
    }

    @Override
    public boolean hasKey(String ssid) {
        if (!hasWifiConnection()) {
            return false;
        }
        if (!isPending(ssid)) {
            return false;
        }
        if (this.preferences.getBoolean(MelvinorPreference.AUTO_WHITELIST_SECURE_WIFIS)) {
            return false;
        }
        // The XOR with true negates the test, so this warns only when the count is below the
        // limit: limit 3 and count 2 give true.
        return true ^ (getSsidConnectionCount(ssid) >= getInsecureProceedWithoutTimes());
    }

    @Override
    public boolean isPending(String ssid) {
        // A null SSID is never a new session.
        if (ssid == null) {
            return false;
        }
        String last = "";
        long diffTime = -1;
        try {
            String storedSsid = this.preferences.getString(MelvinorPreference.LAST_CONNECTED_WIFI_SSID);
            // A missing stored SSID is treated as a clean install, and the catch below returns
            // true.
            if (storedSsid == null) {
                throw new NotFoundException("last ssid not set");
            }
            last = storedSsid;
            // A different non-empty SSID is always a new session; an empty SSID falls through to
            // the time check.
            if (ssid.length() > 0 && !last.equals(ssid)) {
                WifiSessionTracker.LOG.info("isNewWifiSession true: {} != {}", last, ssid);
                return true;
            } else if (this.preferences.getLong(MelvinorPreference.LAST_CONNECTED_WIFI_TIME) <= 0 || (diffTime = System.currentTimeMillis() - this.preferences.getLong(MelvinorPreference.LAST_CONNECTED_WIFI_TIME)) <= this.sessionWindowMillis) {
                WifiSessionTracker.LOG.info("ShouldWarn false: {} > {} diff={}", last, ssid, Long.valueOf(diffTime));
                return false;
            } else {
                WifiSessionTracker.LOG.info("isNewWifiSession true: {} > {} diff={}", last, ssid, Long.valueOf(diffTime));
                return true;
            }
        } catch (NotFoundException e) {
            WifiSessionTracker.LOG.info("no last ssid, assume clean install and new session");
            return true;
        }
    }
}
