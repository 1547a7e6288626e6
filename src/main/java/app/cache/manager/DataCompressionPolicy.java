/*
 * Decides whether the data compression proxy service should be paused or resumed for the current
 * connection, using the collaborators passed to the constructor and the global MoboConfigInstance
 * config. onToggle returns its pausingState flag, where true means pause and false means resume,
 * as its log messages label the outcome. It first computes a forwarding flag through CacheUtils
 * and then takes one of three paths: a resume check when the server region is AUTO with a label of
 * 0, an explicit pause condition, or a default resume. isWifiPrivacyActive is a separate wifi
 * check that onToggle also uses. The parameter isAutoSecureEnabled affects the outcome and also
 * gates the warn-level logs.
 */
package app.cache.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.DcpServerRegion;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.agent.PreferenceStore;
import app.cache.config.CacheUtils;
import app.cache.config.ConnectionStateManager;
import app.di.MelvinorSettings;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.util.ChartRenderer;

import org.slf4j.Logger;

/**
 * Abstract and holds only final references, so each decision is made from the live state of the
 * collaborators at the time of the call.
 */
public abstract class DataCompressionPolicy implements StateListener {

    public final PreferenceService store;
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(DataCompressionPolicy.class.getSimpleName());
    public final DataCompressionProxyManager proxyManager;
    public final ConnectionStateManager connectionState;
    public final NetworkPolicy dataPolicy;
    public final PreferenceStore accountInfo;
    /**
     * Used for two separate flags, isBlacklistOrSafeDnsEnabled and isOptimizationEnabled, which
     * feed both the wifi check and the pause condition.
     */
    public final MelvinorSettings safeWebState;

    public DataCompressionPolicy(PreferenceService store,
                                 DataCompressionProxyManager proxyManager,
                                 ConnectionStateManager connectionManager,
                                 NetworkPolicy dataPolicy,
                                 PreferenceStore accountInfo,
                                 MelvinorSettings safeWebState) {

        this.store = store;
        this.proxyManager = proxyManager;
        this.connectionState = connectionManager;
        this.dataPolicy = dataPolicy;
        this.accountInfo = accountInfo;
        this.safeWebState = safeWebState;
    }

    /**
     * For example, on WIFI with bonding on and a global config that requires wifi privacy, passing
     * false returns false and passing true returns true. Any connection type other than WIFI
     * returns false straight away.
     */
    public final boolean isWifiPrivacyActive(boolean isAutoSecureEnabled) {

        // The connection info is fetched again on each call instead of being cached, so the result
        // follows the current network.
        boolean isWifiActive = connectionState.getCurrentConnectionInfo().connectionType == ConnectionType.WIFI;

        // Requires a wifi connection with wifi bonding or Safe Web on; when wifi privacy is required,
        // the given flag must be set as well
        boolean isWifiPrivacyOn = isWifiActive &&
                (ChartRenderer.isBondingEnabled(store) || safeWebState.isBlacklistOrSafeDnsEnabled()) &&
                (isAutoSecureEnabled ||
                        !MoboConfigInstance.get().getGlobal().getWifiBonding().isRequireWifiPrivacy());
        return isWifiPrivacyOn;
    }

    /**
     * Each call re-reads the connection info, the DCP config and the preferences, so repeated
     * calls can give different answers as the network changes.
     */
    @Override
    public boolean onToggle(boolean isAutoSecureEnabled) {
        // Starts at the pause value, and only the resume branches below clear it.
        boolean pausingState = true;

        DataCompressionProxyForwardingConfig dcpConfig =
                proxyManager.getDcpConfig(connectionState.getCurrentConnectionInfo(), store, dataPolicy);
        // Despite its name, this local holds CacheUtils.isForwardingEnabled over the DCP config,
        // the account locale, the connection's secure flag and the
        // SWF_TEMPORARILY_DISABLED_FOR_SSID preference. It is separate from isWifiPrivacyActive,
        // and both are checked further down.
        boolean isWifiPrivacyOn = CacheUtils.isForwardingEnabled(dcpConfig, accountInfo,
                accountInfo.getLocale(), connectionState.getCurrentConnectionInfo().isSecure(),
                store.getBoolean(MelvinorPreference.SWF_TEMPORARILY_DISABLED_FOR_SSID));


        // The guard keeps the extra getter calls in the argument list, such as getBooleanValue,
        // from running when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("isUseSSL? {}, enableForwarding? {}, isAutoSecure? {}, swfTemporarilyDisabled? {}, isWifiPrivacyOn: {}",
                    dcpConfig.isUseSSL(),
                    dcpConfig.isEnableForwarding(),
                    accountInfo.getBooleanValue(accountInfo.getLocale(),
                            connectionState.getCurrentConnectionInfo().isSecure()),
                    store.getBoolean(MelvinorPreference.SWF_TEMPORARILY_DISABLED_FOR_SSID),
                    isWifiPrivacyOn);
        }

        // Integer.parseInt throws NumberFormatException if the label is not a decimal integer, so
        // the label must be numeric. This branch needs a label of 0, a stored region that maps to
        // AUTO, and the forwarding flag computed above.
        if (Integer.parseInt(dataPolicy.getLabel()) == 0 &&
                DcpServerRegion.AUTO == DcpServerRegion.getDcpServerRegionEnumFromString(
                        store.getString(MelvinorPreference.DCP_SERVER_REGION)) &&
                isWifiPrivacyOn) {

            // The DCP config is looked up again for the current connection, and its
            // isEnableForwarding alone picks between an immediate resume and the
            // restricted-network check.
            DataCompressionProxyForwardingConfig dcpProxyConfig =
                    proxyManager.getDcpConfig(connectionState.getCurrentConnectionInfo(), store, dataPolicy);
            if (dcpProxyConfig.isEnableForwarding()) {
                pausingState = false;
                if (isAutoSecureEnabled) {
                    LOG.warn("setPausingState: RESUME, isEnableForwarding={} isUseSSL={}, isCellularForwardingEnabled={}",
                            dcpProxyConfig.isEnableForwarding(),
                            dcpProxyConfig.isUseSSL(),
                            dataPolicy.isEnabled());
                }
            } else {
                // stay resumed if wifi is restricted and we're on wifi, cellular is restricted and
                // we're on cellular, or we're roaming
                if (MoboConfigInstance.get().getGlobal().getRestrictNetworkConfig().isWifi() &&
                        connectionState.getCurrentConnectionInfo().connectionType.equals(ConnectionType.WIFI) ||
                        MoboConfigInstance.get().getGlobal().getRestrictNetworkConfig().isCellular() &&
                                connectionState.getCurrentConnectionInfo().connectionType.equals(ConnectionType.CELLULAR) ||
                        connectionState.getCurrentConnectionInfo().connectionType.equals(ConnectionType.ROAMING)) {
                    // Because && binds tighter than ||, the check above has three independent
                    // alternatives, and ROAMING resumes without any config flag.
                    pausingState = false;
                    if (isAutoSecureEnabled) {
                        LOG.warn("setPausingState: resuming for RestrictNetworkingConfig conntype={}",
                                connectionState.getCurrentConnectionInfo().connectionType);
                    }
                } else {
                    // Neither forwarding nor a restricted-network case applies, so pausingState
                    // stays true and only a log is written.
                    if (isAutoSecureEnabled) {
                        LOG.warn("setPausingState: PAUSE, connectionType={} dcpConfig={} cellularForwarding={}",
                                connectionState.getCurrentConnectionInfo().toString(),
                                dcpProxyConfig.toString(),
                                dataPolicy.isEnabled());
                    }
                }
            }

        } else if (!MoboConfigInstance.get().getGlobal().isCollectionMode() &&
                !safeWebState.isBlacklistOrSafeDnsEnabled() &&
                !isWifiPrivacyOn && !isWifiPrivacyActive(isAutoSecureEnabled) &&
                (!dataPolicy.allowConnection(connectionState.getCurrentConnectionInfo()) ||
                        !safeWebState.isOptimizationEnabled()) &&
                (DcpServerRegion.AUTO ==
                        DcpServerRegion.getDcpServerRegionEnumFromString(
                                store.getString(MelvinorPreference.DCP_SERVER_REGION)) ||
                        !store.getBoolean(MelvinorPreference.PLACE_SHIFTING)) ||
                store.getBoolean(MelvinorPreference.SWF_TEMPORARILY_DISABLED_FOR_SSID))

        {

            // Pause branch. Because of operator precedence, SWF_TEMPORARILY_DISABLED_FOR_SSID
            // alone pauses whenever the first branch was not taken. Otherwise every part of the &&
            // chain must hold: collection mode off, blacklist/safe DNS off, both wifi checks
            // false, either the connection not allowed by dataPolicy or optimization off, and
            // either a region of AUTO or place shifting off.
            if (isAutoSecureEnabled) {
                LOG.warn("Service disabled: wifiPrivacy={}", isWifiPrivacyOn);

            }
        } else {
            // Default resume, reached when neither the AUTO-region branch nor the pause condition
            // applies.
            pausingState = false;

            if (isAutoSecureEnabled) {
                LOG.warn("setPausingState: RESUME, resumeForBonding={} optimizationEnabled={} isDataSaverEnabled={} " +
                                "SAFE_WEB_ENABLED={} wifiPrivacy={} region={} collectionMode={}",
                        isWifiPrivacyActive(isAutoSecureEnabled),
                        dataPolicy.allowConnection(connectionState.getCurrentConnectionInfo()),
                        safeWebState.isOptimizationEnabled(),
                        safeWebState.isBlacklistOrSafeDnsEnabled(),
                        isWifiPrivacyOn,
                        DcpServerRegion.getDcpServerRegionEnumFromString(
                                store.getString(MelvinorPreference.DCP_SERVER_REGION)),
                        MoboConfigInstance.get().getGlobal().isCollectionMode());
            }
        }
        return pausingState;

    }

}
