/*
 * Caches one forwarding config, built from the global configuration for the current connection,
 * network policy and stored preferences. getDcpConfig(update, ...) rebuilds it under dcpConfigLock
 * when nothing is cached or update is true. The three-argument getDcpConfig reuses the cache, and
 * updateDcpConfig forces a rebuild. The no-argument getDcpConfig only reads the cached value and
 * throws NotFoundException until one of the others has run.
 */
package com.velledex.common.config;

import com.velledex.utilities.DcpServerRegion;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;

import app.preferences.ConnectionInfo;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.util.ChartRenderer;

public class DataCompressionProxyManager {
    private DataCompressionProxyForwardingConfig dcpConfig;
    private final Object dcpConfigLock = new Object();

    /**
     * Gathers connection fields, policy flags and preference values and passes them in a single
     * call to the global config, which returns the config to use. Nothing is cached here.
     */
    private DataCompressionProxyForwardingConfig makeDcpConfig(final ConnectionInfo connectionInfo,
            final PreferenceService networkState, final NetworkPolicy cacheResponseInfo) {
        return MoboConfigInstance.get().getGlobal().getDataCompressionProxyForwardingConfig(
                connectionInfo.connectionType,
                connectionInfo.isSecure(),
                connectionInfo.securityType,
                cacheResponseInfo.isReady(),
                cacheResponseInfo.isRoaming(),
                networkState.getBoolean(MelvinorPreference.WIFI_PRIVACY),
                DcpServerRegion.getDcpServerRegionEnumFromString(
                        networkState.getString(MelvinorPreference.DCP_SERVER_REGION)),
                networkState.getBoolean(MelvinorPreference.ALLOW_WIFI_COMPRESSION),
                networkState.getString(MelvinorPreference.WIFI_NETWORKS_TO_SECURE),
                cacheResponseInfo.isEnabled(),
                networkState.getBoolean(MelvinorPreference.PROTECT_SECURE_WIFIS),
                networkState.getBoolean(MelvinorPreference.PLACE_SHIFTING),
                networkState,
                ChartRenderer.fromNetworkState(networkState)

        );
    }

    public DataCompressionProxyForwardingConfig getDcpConfig() throws NotFoundException {
        if (this.dcpConfig == null) {
            throw new NotFoundException("no DCP config");
        }
        return this.dcpConfig;
    }

    public DataCompressionProxyForwardingConfig updateDcpConfig(final ConnectionInfo connectionInfo,
            final PreferenceService networkState, final NetworkPolicy cacheResponseInfo) {
        return this.getDcpConfig(true, connectionInfo, networkState, cacheResponseInfo);
    }

    public DataCompressionProxyForwardingConfig getDcpConfig(final boolean update, final ConnectionInfo connectionInfo,
            final PreferenceService networkState, final NetworkPolicy cacheResponseInfo) {
        // Holding the lock across both the null check and the build keeps two callers from both
        // building when the cache is empty. Example: a first call with update false builds and
        // caches; a second call with different arguments returns that first result unchanged.
        synchronized (this.dcpConfigLock) {
            if (this.dcpConfig == null || update) {
                this.dcpConfig = this.makeDcpConfig(
                        connectionInfo,
                        networkState,
                        cacheResponseInfo);
            }

            return this.dcpConfig;
        }
    }

    public DataCompressionProxyForwardingConfig getDcpConfig(final ConnectionInfo connectionInfo,
            final PreferenceService networkState, final NetworkPolicy cacheResponseInfo) {
        return this.getDcpConfig(false, connectionInfo, networkState, cacheResponseInfo);
    }
}
