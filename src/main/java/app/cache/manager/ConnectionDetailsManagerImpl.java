/*
 * Reads the current connection type, security subtype and connected flag through
 * ConnectivityUtils. It pushes them into the shared ConnectionStateManager and then hands the
 * resulting connection info to the DcpTestCallback. The constructor does one full pass, so a new
 * instance already matches the network state; later passes call resolveConnection and
 * applyConnectionChange the same way.
 */
package app.cache.manager;

import android.content.Context;

import app.agent.PreferenceStore;
import app.agent.UsageTracker;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.di.WifiUtils;
import app.lifecycle.ConnectivityUtils;
import app.network.captiveprobe.DcpTestCallback;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.utilities.DcpServerRegion;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import agent.console.ConnectionState;

import javax.inject.Inject;

import org.slf4j.Logger;

public class ConnectionDetailsManagerImpl extends ConnectionDetailsManager {

    public DcpTestCallback proxyController;

    public final DataCompressionProxyManager proxyManager;

    public final VpnServiceCallbacks vpnServiceCallbacks;

    public final Context context;

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ConnectionDetailsManagerImpl.class.getSimpleName());

    @Inject
    public ConnectionDetailsManagerImpl(Context context, ConnectionStateManager connectionEventsTracker, ConnectionState connectionResolver, PreferenceService preferences, UsageTracker usageTracker, DcpTestCallback proxyController, NetworkPolicy networkHub, DataCompressionProxyManager proxyManager, VpnServiceCallbacks vpnServiceCallbacks, PreferenceStore settings) {
        super(connectionEventsTracker, preferences, networkHub, connectionResolver, usageTracker, settings);

        this.context = context;
        this.proxyController = proxyController;
        this.proxyManager = proxyManager;
        this.vpnServiceCallbacks = vpnServiceCallbacks;

        LOG.info("conn details mgt init");

        // Single-element arrays act as out-parameters. resolveConnection writes the security type
        // and the connected flag into slot 0 and returns the type.
        final String[] securityType = {""};
        final boolean[] connected = {false};

        currentType = resolveConnection(securityType, connected, true);
        currentSubType = securityType[0];
        this.connected = connected[0];

        // true is passed as the wifi privacy argument used when looking up the wifi security type.
        applyConnectionChange(true);
        // applyConnectionChange already notified the callback, so at construction the callback
        // receives the connection info twice.
        this.proxyController.onNetworkInfo(stateManager.getCurrentConnectionInfo());

    }

    @Override
    public ConnectionType resolveConnection(final String[] securityType, final boolean[] connected, boolean refreshConfig) {
        final ConnectionType type = ConnectivityUtils.getConnectionType(context);
        LOG.warn("onConnectionChange without networkInfo: getActiveNetwork={}", type);

        // Empty arrays are allowed and skip that output. refreshConfig is passed through to the
        // security type lookup only.
        if (securityType.length > 0) {
            securityType[0] = ConnectivityUtils.getSecurityType(context, type, null, refreshConfig);
        }

        if (connected.length > 0) {
            connected[0] = ConnectivityUtils.isConnectionTypeConnected(context, type);
        }

        return type;
    }

    @Override
    public Boolean isAirplaneMode() {
        return ConnectivityUtils.isAirplaneModeOn(context);
    }

    @Override
    public boolean isConnected() {
        // Counts as connected only while no session change is pending, even if the network itself
        // is connected.
        return connected && !sessionChanged;
    }

    @Override
    public void applyConnectionChange(boolean isOnWifiPrivacyEnabled) {

        // A null type leaves the previous connectionState values in place.
        if (currentType != null) {
            connectionState.connectionType = currentType;
            connectionState.enabled = connected;
        }

        logger.debug("setGlobalVars - connectionType={}, connectionSubType={}, effectiveOptimizationLevel={}", currentType, currentSubType, networkPolicy);
        // The developer message below is shown only when setConnectionInfo returns true; otherwise
        // only the final callback runs.
        if (stateManager.setConnectionInfo(currentType, currentSubType, WifiUtils.getWifiSecurityType(context, currentType, isOnWifiPrivacyEnabled), preferences, networkPolicy)) {
            // show the DCP server in developer mode when debugging or when a fixed region is chosen
            if (preferences.isDeveloperMode() && (LOG.isDebugEnabled() || (!preferences.getString(MelvinorPreference.DCP_SERVER_REGION).equals(DcpServerRegion.AUTO.toString())))) {
                try {
                    final DataCompressionProxyForwardingConfig dcpConfig = proxyManager.getDcpConfig();
                    vpnServiceCallbacks.showMessage("DCP: " + dcpConfig.getProxyHostname() + ":" + dcpConfig.getProxyPort(), 1);
                } catch (NotFoundException e) {
                    LOG.error(e.getMessage());
                }
            }
        }

        // Runs on every call, whatever setConnectionInfo returned.
        proxyController.onNetworkInfo(stateManager.getCurrentConnectionInfo());
    }
}
