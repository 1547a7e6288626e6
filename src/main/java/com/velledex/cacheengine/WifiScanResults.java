/*
 * Keeps the latest Wi-Fi scan results in a map keyed by BSSID, so the current connection's scan
 * result can be found. refreshScanResults reads a new scan and swaps it in under _scanResultsLock.
 * getScanResult looks up the connected BSSID under the same lock. tryDangerousPermissionOperation
 * can block all scan reads.
 */
package com.velledex.cacheengine;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.util.text.TextBuilders;
import app.di.WifiUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Keeps track of scan results, keyed by BSSID.
 */
public enum WifiScanResults {
    INSTANCE;

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(WifiScanResults.class.getName());
    private final Object _scanResultsLock = new Object();
    private final Map<String, ScanResult> _bssidToScanResult = new HashMap<>();
    /**
     * When false, getScanResults returns null without calling the WifiManager, so a refresh keeps
     * the results already held.
     */
    private boolean tryDangerousPermissionOperation = true;

    private List<ScanResult> getScanResults(final Context context, final WifiManager wifiManager) {
        if (tryDangerousPermissionOperation && WifiUtils.hasWifiPermissions(context)) {
            try {
                return wifiManager.getScanResults();
            } catch (SecurityException e) {
                LOGGER.warn("No permission for getScanResults");
            }
        }
        // Null covers a false flag, missing Wi-Fi permissions and a SecurityException, and the
        // caller treats it as no scan.
        return null;
    }

    public boolean canTryDangerousPermissionOperation() {
        return tryDangerousPermissionOperation;
    }

    public ScanResult getScanResult(final WifiInfo wifiInfo) throws NotFoundException {
        final ScanResult rc;

        synchronized (_scanResultsLock) {
            // Looks up the BSSID of the current connection; an absent entry throws
            // NotFoundException below.
            rc = _bssidToScanResult.get(wifiInfo.getBSSID());
        }
        if (rc == null) {
            throw new NotFoundException("No ScanResult for " + wifiInfo);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(TextBuilders.newStringBuilder("Found ScanResult: currentConnection=").append(wifiInfo.getSSID())
                    .append(" scanResult=").append(rc).toString());
        }
        return rc;
    }

    public void refreshScanResults(final Context context) {
        // Get the scan
        final Map<String, ScanResult> scanResults = new HashMap<>();
        if (context != null) {
            final List<ScanResult> scan = getScanResults(context, (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            // A null scan leaves the old map untouched instead of emptying it.
            if (scan !=
                    null) {
                for (final ScanResult scanResult : scan) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("WifiScanResults: SSID={} scanResult={}", scanResult.SSID,
                                scanResult);
                    }
                    // If two results share a BSSID, the later one in the scan list wins.
                    scanResults.put(scanResult.BSSID, scanResult);
                }
                // Swap out the scan results
                synchronized (_scanResultsLock) {
                    // Clear and putAll share one lock hold, so a reader sees either the whole old
                    // set or the whole new one.
                    _bssidToScanResult.clear();
                    _bssidToScanResult.putAll(scanResults);
                }
            }
        }
    }

    public void setTryDangerousPermissionOperation(boolean tryDangerousPermissionOperation) {
        this.tryDangerousPermissionOperation = tryDangerousPermissionOperation;
    }
}
