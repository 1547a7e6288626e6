/*
 * Static Wi-Fi helpers for formatting a message with a stored value, serializing the current
 * connection info to JSON, classifying the connected network's security from its scan result,
 * scaling RSSI to 0–100 and checking the permissions Wi-Fi access needs. Each helper reads
 * platform or store state when it is called; the class holds no state apart from its logger. The
 * JSON helper returns null for a null context, and the security helper returns UNKNOWN for a null
 * context on a Wi-Fi connection.
 */
package app.di;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.agent.PreferenceStore;
import app.permissions.PermissionChecker;
import app.permissions.PermissionFactory;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.WifiScanResults;
import com.velledex.cacheengine.permissions.PermissionManagerFactoryInstance;
import com.velledex.utilities.WifiSecuritySubType;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;

public class WifiUtils {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(WifiUtils.class.getName());

    /**
     * Returns unknownString when getLocale() gives null or an empty string; otherwise the value
     * replaces the %s in messagePrefix, e.g. "Connected to %s" with "Home" gives "Connected to
     * Home".
     */
    public static String formatIfPresent(String messagePrefix, PreferenceStore preferenceStore, String unknownString) {
        String ssid = preferenceStore.getLocale();
        if (ssid != null && !ssid.isEmpty()) {
            return String.format(messagePrefix, ssid);
        }
        return unknownString;
    }

    /**
     * Gets information from {@link WifiInfo} as a JSON string.
     * <p>
     * From API 28 on, only selected properties are put in a map and serialized.
     *
     * @return information from {@link WifiInfo} as a JSON string
     */
    @SuppressLint("HardwareIds")
    public static String getWifiInfoString(Context context) {
        // Stays null when the context, the WifiManager or the connection info is missing, so
        // callers must handle a null result.
        String wifiInfoString = null;
        if (context != null) {
            Gson gson = new GsonBuilder().create();

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo;
            if (wifiManager != null) {
                wifiInfo = wifiManager.getConnectionInfo();
            } else {
                wifiInfo = null;
            }

            if (wifiInfo != null) {
                // From API 28 (P) on, only the six listed getters are copied into a map; below
                // that Gson reflects over the whole WifiInfo object, so the JSON fields depend on
                // the OS version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Map<String, Object> wifiInfoMap = new HashMap<>();
                    wifiInfoMap.put("mBSSID", wifiInfo.getBSSID());
                    wifiInfoMap.put("mLinkSpeed", wifiInfo.getLinkSpeed());
                    wifiInfoMap.put("mMacAddress", wifiInfo.getMacAddress());
                    wifiInfoMap.put("mNetworkId", wifiInfo.getNetworkId());
                    wifiInfoMap.put("mRssi", wifiInfo.getRssi());
                    // The supplicant state is an enum, which Gson writes as its constant name.
                    wifiInfoMap.put("mSupplicantState", wifiInfo.getSupplicantState());

                    wifiInfoString = gson.toJson(wifiInfoMap);
                } else {
                    wifiInfoString = gson.toJson(wifiInfo);
                }
                // Logged at warn level, so this appears even where debug logging is off.
                LOG.warn("wifiInfoString={}", wifiInfoString);
            }
        }
        return wifiInfoString;
    }

    public static WifiSecuritySubType getWifiSecurityType(Context context, ConnectionType connectionType, boolean refreshScanResults) {
        // Stays UNKNOWN for a null context, missing connection info, no matching scan result or
        // null capabilities.
        WifiSecuritySubType wifiSecuritySubType = WifiSecuritySubType.UNKNOWN;
        if (connectionType == ConnectionType.WIFI) {
            if (context != null) {
                WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                if (info != null) {
                    ScanResult rs = null;
                    try {
                        // A miss is retried once after a scan refresh, and only when
                        // refreshScanResults is true; a second miss is logged and leaves rs null.
                        rs = WifiScanResults.INSTANCE.getScanResult(info);
                    } catch (NotFoundException e) {
                        if (refreshScanResults) {
                            LOG.debug("refreshScanResults");
                            WifiScanResults.INSTANCE.refreshScanResults(context);
                            try {
                                rs = WifiScanResults.INSTANCE.getScanResult(info);
                            } catch (NotFoundException e1) {
                                LOG.warn("No scan results for connection " + info);
                            }
                        }
                    }
                    if (rs != null) {
                        wifiSecuritySubType = WifiSecuritySubType.UNKNOWN;
                        if (rs.capabilities != null) {
                            // Matching uses the upper-cased capability string and tests WPA2
                            // before WPA because "WPA2" contains "WPA": "[WPA2-PSK-CCMP][ESS]"
                            // gives WPA2, "[WPA-PSK-TKIP]" gives WPA, "[WEP]" gives WEP, and
                            // "[ESS]" alone stays UNKNOWN.
                            String capabilities = rs.capabilities.toUpperCase();
                            if (capabilities.contains("WPA2")) {
                                wifiSecuritySubType = WifiSecuritySubType.WPA2;
                            } else if (capabilities.contains("WPA")) {
                                wifiSecuritySubType = WifiSecuritySubType.WPA;
                            } else if (capabilities.contains("WEP")) {
                                wifiSecuritySubType = WifiSecuritySubType.WEP;
                            }
                        }
                    }
                }
            }
        } else {
            // Any connection type other than WIFI yields NOT_APPLICABLE without touching the
            // context.
            wifiSecuritySubType = WifiSecuritySubType.NOT_APPLICABLE;
        }
        // The guard skips building the concatenated message when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Wifi security sub-type: " + wifiSecuritySubType);
        }
        return wifiSecuritySubType;
    }

    /**
     * The signal strength in dBm as a level from 0 to 100.
     */
    public static int getNormalizedRssi(int rssi) {
        // With 101 levels, calculateSignalLevel returns a value from 0 to 100 inclusive, which is
        // the normalized range.
        return WifiManager.calculateSignalLevel(rssi, 101);
    }

    public static boolean hasWifiPermissions(Context context) {
        // Throws NullPointerException before any permission check when the global permission
        // factory is unset; the cast also fails when it is not a PermissionFactory.
        Objects.requireNonNull((PermissionFactory) PermissionManagerFactoryInstance.INSTANCE.getFactory());
        PermissionChecker permissionChecker = new PermissionChecker(context);

        // ACCESS_WIFI_STATE is required on every version; without it the result is false whatever
        // the location permissions are.
        if (!permissionChecker.isPermissionGranted(Manifest.permission.ACCESS_WIFI_STATE)) { return false; }

        // Up to API 28 fine location is the second requirement; from API 29 on, background
        // location is checked instead and fine location is not consulted.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return permissionChecker.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return permissionChecker.isPermissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }
}
