/*
 * Builds the Secure WiFi status. getValroVoStatus reads license, redirect, connection,
 * captive-portal, VPN and preference state from the injected collaborators and logs every input in
 * one line. It then picks an active flag and a localized message. With no license the result is
 * the purchase message. A STARTED redirect state gives an active status whose text depends on the
 * connection type. Any other state gives an inactive status naming the first blocking reason
 * found. The collaborators must be set, by the eight-argument constructor or through the public
 * fields, before getValroVoStatus runs.
 */
package app.wifisecurity.ui;

import android.content.Context;

import app.account.match.AccountMatcher;
import app.agent.PreferenceStore;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.cache.manager.ClientControl;
import app.di.MelvinorSettings;
import app.cache.SsidHelper;
import app.lifecycle.NotificationOverlayManager;
import app.network.captiveprobe.DcpTestCallback;
import app.preferences.Assertions;
import app.preferences.PreferenceService;
import app.reminders.AutoProtectionController;
import app.util.ChartRenderer;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.UIFeature;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

/**
 * Computes the Secure WiFi status (active flag and message) from the current conditions.
 */
public class ValroVoStatusCalculator {
    public static Logger log = MoboLogger.INSTANCE.getLogger(ValroVoStatusCalculator.class.getSimpleName());

    /**
     * These collaborators are dereferenced without null checks, so each one a call path reaches
     * must be set first.
     */
    public PreferenceService settingsStore;
    public DcpTestCallback connectionMonitor;
    public ConnectionStateManager networkInfoProvider;
    public ConnectionDetailsManager licenseState;
    public ClientControl trafficRedirector;
    public PreferenceStore connectionState;
    public AutoProtectionController vpnManager;
    public MelvinorSettings featureFlags;

    // not injected; it has to be set by the caller
    public boolean initialized = false;
    /** Set when the user switched protection off on the settings screen. */
    public boolean turnedOffByUser = false;

    /**
     * This form leaves every collaborator null; fill the fields before calling getValroVoStatus.
     */
    public ValroVoStatusCalculator() {
    }

    public ValroVoStatusCalculator(PreferenceService settingsStore,
                                      DcpTestCallback connectionMonitor,
                                      ConnectionStateManager networkInfoProvider,
                                      ConnectionDetailsManager licenseState,
                                      ClientControl trafficRedirector,
                                      PreferenceStore connectionState,
                                      AutoProtectionController vpnManager,
                                      MelvinorSettings featureFlags) {
        this.settingsStore = settingsStore;

        this.connectionMonitor = connectionMonitor;
        this.networkInfoProvider = networkInfoProvider;
        this.licenseState = licenseState;
        this.trafficRedirector = trafficRedirector;

        this.connectionState = connectionState;

        this.vpnManager = vpnManager;

        this.featureFlags = featureFlags;
    }

    public ValroVoStatus getValroVoStatus(Context context) {
        boolean swfOn;
        boolean isOtherVpnActive = false,
            isHotspotOn,
            wifiPrivacyForwardingEnabled,
            activeLicense;
        String connName;
        boolean behindCaptivePortal;
        boolean autoSecure;
        boolean securedConnType;

        ConnectionType connType;
        NetworkTrafficRedirectingState NTRS;
        Boolean dcpAccessible;

        // Kept boxed because a null result is handled later and treated as accessible, not as a
        // failure.
        dcpAccessible = connectionMonitor.getState();
        wifiPrivacyForwardingEnabled = this.connectionMonitor.isActive();

        // Without this license every other input only feeds the log line, and the result is the
        // purchase message.
        activeLicense = ChartRenderer.isFeatureLicensed(this.settingsStore, UIFeature.VALROVO);

        boolean wifiPrivacy = this.featureFlags.isWifiPrivacyEnabled();

        // autoSecure comes from connectionState, queried with the current name and the
        // connection's secure flag.
        autoSecure = this.connectionState.getBooleanValue(this.connectionState.getLocale(), this.networkInfoProvider.getCurrentConnectionInfo().isSecure());
        boolean swfTemporarilyDisabled = this.settingsStore.getBoolean
                (MelvinorPreference.SWF_TEMPORARILY_DISABLED_FOR_SSID);
        NTRS = trafficRedirector.getRedirectState();
        behindCaptivePortal = licenseState.sessionChanged;
        securedConnType = this.networkInfoProvider.getCurrentConnectionInfo().isSecure();
        connType = this.networkInfoProvider.getCurrentConnectionInfo().connectionType;
        // On WiFi the name comes from connectionState; on any other type it comes from the system
        // network name lookup.
        if (connType == ConnectionType.WIFI) {
            connName = connectionState.getLocale();
        } else {
            connName = CacheUtilities.getNetworkName(context);
        }

        boolean vpnRevoked = this.settingsStore.getBoolean(MelvinorPreference.VPN_REVOKED);
        boolean vpnUserCancelled = this.settingsStore.getBoolean(MelvinorPreference.VPN_USER_CANCELLED);
        // The other-VPN check runs only while initialized is false. Once it is set,
        // isOtherVpnActive stays false and the other-VPN message cannot be chosen.
        if (!initialized && !AccountMatcher.isNoOtherVpn(context, log, trafficRedirector.getRedirectState())) {
            isOtherVpnActive = true;
        }
        // The boolean returned here is taken as the hotspot flag.
        isHotspotOn = trafficRedirector.handleChange(null);
        boolean isOptimizeEnabled = this.featureFlags.isOptimizationEnabled();

        // swfOn mirrors the wifi privacy feature flag and decides the plain disabled message
        // below.
        swfOn = wifiPrivacy;

        // Every gathered input is logged in a single line, so one log entry shows why a given
        // message was picked.
        log.warn("isOtherVpnActive: {}, " +
                        "isHotspotOn: {}, " +
                        "dcpAccessible: {}, " +
                        "wifiPrivacyForwardingEnabled: {}, " +
                        "activeLicense: {}, " +
                        "wifiPrivacy: {}, " +
                        "autoSecure: {}, " +
                        "swfTemporarilyDisabled: {}, " +
                        "NTRS: {}, " +
                        "behindCaptivePortal: {}, " +
                        "connType: {}, " +
                        "securedConnType: {}, " +
                        "connName: {}, " +
                        "vpnRevoked: {}, " +
                        "vpnUserCancelled: {}, " +
                        "isOptimizeEnabled: {}",
                isOtherVpnActive,
                isHotspotOn,
                dcpAccessible,
                wifiPrivacyForwardingEnabled,
                activeLicense,
                wifiPrivacy,
                autoSecure,
                swfTemporarilyDisabled,
                NTRS,
                behindCaptivePortal,
                connType,
                securedConnType,
                connName,
                vpnRevoked,
                vpnUserCancelled,
                isOptimizeEnabled);

        String msg;
        boolean active = false;

        // The license is checked first, so an unlicensed device gets the purchase message even
        // while traffic is redirected.
        if (!activeLicense) {
            // no license, so SW/SWF cannot be on
            active = false;

            // check for active license; if no license, then we can't turn on SWF
            msg = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.swfStatusInactiveNeedPurchase.name());
        } else if (NTRS == NetworkTrafficRedirectingState.STARTED) {
            // VPN is started; message depends on current state

            active = true;

            // These are two separate flags: the feature flag picks the boosted WiFi text, and the
            // enabled flag picks the optimized cellular text.
            boolean isOptimizationFeatureEnabled = this.featureFlags.isOptimizationFeatureEnabled();
            boolean isOptimizationEnabled = this.featureFlags.isOptimizationEnabled();

            LocalizedTextConfig.CustomizableStrings status;
            // For example, WiFi with the optimization feature on yields
            // statusSecuredAndBoostedWifi. Cellular with optimization off yields statusNotRunning,
            // while active stays true.
            if (connType == ConnectionType.WIFI) {
                // Use boosted version when the optimization feature is enabled, standard version otherwise
                status = isOptimizationFeatureEnabled ? LocalizedTextConfig.CustomizableStrings.statusSecuredAndBoostedWifi : LocalizedTextConfig.CustomizableStrings.statusSecuredWifi;
            } else if (connType == ConnectionType.CELLULAR || connType == ConnectionType.ROAMING) {
                // Use optimized version when optimization is enabled, off version otherwise
                status = isOptimizationEnabled ? LocalizedTextConfig.CustomizableStrings.statusOptimizedCellular : LocalizedTextConfig.CustomizableStrings.statusNotRunning;
            } else {
                // Any type not matched above falls here and is checked against NONE before the
                // no-connection text is used.
                Assertions.checkCondition(connType == ConnectionType.NONE);
                status = LocalizedTextConfig.CustomizableStrings.statusNoNetworkConnection;
            }

            // Set SWF message and replace connection name
            msg = LocalizedTextConfig.get(status.name());

            // The name is rewritten by SsidHelper with a WiFi flag before it replaces the
            // placeholder.
            connName = SsidHelper.connectionName(connType == ConnectionType.WIFI, connName);

            // Every occurrence is replaced, so "Connected to %%CONNNAME%%" with a resolved name
            // Cafe becomes "Connected to Cafe". Any remaining templating is done by
            // resolveTemplate.
            msg = msg.replace("%%CONNNAME%%", connName);
            msg = NotificationOverlayManager.resolveTemplate(msg, context, settingsStore);
        } else {
            // SWF is disabled
            active = false;

            // Reasons are tried in order and the first match wins: other VPN (skipped on
            // cellular), hotspot, feature off, no network, captive portal, then the WiFi checks.
            if (isOtherVpnActive && connType != ConnectionType.CELLULAR) {
                // other VPN client is on and we can't turn on SWF
                msg = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.swfStatusDisabledOtherVPNOn.name());
            } else if (isHotspotOn) {
                // hotspot is on and we can't turn on SWF
                msg = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.swfStatusDisabledHotspotOn.name());
            } else if (!swfOn) {
                // user has SWF disabled
                msg = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.swfStatusDisabled.name());
            } else if (connType == ConnectionType.NONE) {
                // No connection gives the generic inactive text, ahead of the captive-portal
                // check.
                msg = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.swfStatusInactive.name());
            } else if (behindCaptivePortal) {
                msg = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.swfStatusInactiveRequiresCPLogin.name());
            } else if (connType == ConnectionType.WIFI && (!securedConnType || autoSecure)) {
                // it's on wi-fi
                if (dcpAccessible != null && !dcpAccessible) {
                    // dcp is inaccessible; unknown (null) is treated as ok
                    msg = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.swfStatusDisabledServiceInaccessible.name());
                } else if (autoSecure && !swfTemporarilyDisabled && !vpnRevoked && !vpnUserCancelled) {
                    // Auto-secure is on and none of the temporary-disable, revoked or
                    // user-cancelled flags is set, so the generic inactive text applies.
                    msg = LocalizedTextConfig.get(LocalizedTextConfig
                            .CustomizableStrings
                            .swfStatusInactive.name());
                } else if (!this.vpnManager.isAutoProtectionEnabled()) {
                    // Reached when auto-secure is off or a blocking flag is set, and auto
                    // protection is disabled.
                    msg = LocalizedTextConfig.get(LocalizedTextConfig
                            .CustomizableStrings
                            .swfStatusInactiveDisabledByUser.name());
                } else {
                    // Auto protection is enabled while auto-secure is off or a blocking flag is
                    // set, so the generic inactive text applies.
                    msg = LocalizedTextConfig.get(LocalizedTextConfig
                            .CustomizableStrings
                            .swfStatusInactive.name());
                }
            } else if (connType == ConnectionType.CELLULAR) {
                // Cellular reaches this only if the hotspot, feature, no-network and
                // captive-portal checks did not match first.
                msg = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.swfStatusDisabledCellularOn.name());
            } else if (!this.vpnManager.isAutoProtectionEnabled()) {
                // What remains here is secured WiFi without auto-secure, roaming, or any other
                // type; with auto protection off, these get the already-secure text.
                msg = LocalizedTextConfig.get(LocalizedTextConfig
                        .CustomizableStrings
                        .swfStatusInactiveAlreadySecure.name());
            } else {
                msg = LocalizedTextConfig.get(LocalizedTextConfig
                        .CustomizableStrings
                        .swfStatusInactive.name());
            }
        }

        // active is true only from the STARTED branch; every other path returns false with its
        // message.
        ValroVoStatus newValroVoStatus = new ValroVoStatus(active, msg);
        return newValroVoStatus;
    }

    /**
     * Inner, non-static class, so it is created through a calculator instance, as getValroVoStatus
     * does.
     */
    public class ValroVoStatus {
        public boolean active = false;
        public String message = new String();

        public ValroVoStatus(boolean active, String message) {
            this.active = active;
            this.message = message;
        }
    }
}
