/*
 * Decides, per connection and per request, which optimization capabilities apply. It combines
 * PreferenceService bits, a label that depends on the roaming flag, server quota from
 * QuotaTracker, and an optional GlobalConfig whitelist of apps and domains. Each coarse check
 * (isAvailable, isReady, isRoaming, isMetered) passes when its preference bit is on and the label
 * is not "0", or when any whitelist entry enables its capability id. allowConnection combines
 * those checks with Wi-Fi preferences. Per-request checks go through isCapabilityEffective, where
 * a configured whitelist overrides the preference default. setEnabled stores the roaming flag that
 * getLabel reads, and updateWhitelistedApps refreshes the resolved UIDs on app entries.
 */
package optimization;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DataWhitelistAppConfig;
import com.velledex.common.config.DataWhitelistConfig;
import com.velledex.common.config.DataWhitelistDomainConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;

import app.agent.QuotaTracker;
import app.cache.handler.AppIdResolver;
import app.preferences.ConnectionInfo;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;

import java.sql.SQLException;
import java.util.HashSet;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * <p>Checks what capabilities are allowed on a given connection</p>
 */
public class CapabilityChecker implements NetworkPolicy {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(CapabilityChecker.class.getSimpleName());

    /**
     * Data whitelist config (see {@link #updateWhitelistedApps()})
     */
    public GlobalConfig config;
    public final PreferenceService preferences;
    public final AppIdResolver uidResolver;
    public final QuotaTracker quota;

    /**
     * Whether the device is currently roaming
     */
    public boolean roaming = false;

    @Inject
    public CapabilityChecker(PreferenceService preferences, AppIdResolver uidResolver, QuotaTracker quota) {
        this.preferences = preferences;
        this.uidResolver = uidResolver;
        this.quota = quota;
    }

    /**
     * Uses capability id 1, the same id allowRedirect uses. For example, with bit0 on and label
     * "2" the result is true. With label "0" only a whitelist entry enabling id 1 can make it
     * true.
     */
    @Override
    public boolean isAvailable() {
        boolean isCachingCapable = (this.preferences.isOptimizationBit0() && !getLabel().equals("0")) || hasWhitelistedCapability(1);
        if (logger.isDebugEnabled())
            logger.debug("isCachingCapable=" + isCachingCapable);
        return isCachingCapable;
    }

    /**
     * Returns "0" when not roaming and the roaming-only preference is set; that case is logged at
     * error level on every call. Otherwise it returns the OPTIMIZATION_LEVEL preference string.
     */
    @Override
    public String getLabel() {
        if (!roaming && this.preferences.getBoolean(MelvinorPreference.OPTIMIZATION_ROAMING_ONLY)) {
            logger.error("getOptimizationLevel() isRoaming: " + roaming + ", isRoamingOnly: " + this.preferences.getBoolean(MelvinorPreference.OPTIMIZATION_ROAMING_ONLY));
            return "0";
        }
        if (logger.isDebugEnabled())
            logger.debug("getOptimizationLevel() optimizationLevel: " + this.preferences.getString(MelvinorPreference.OPTIMIZATION_LEVEL));
        return this.preferences.getString(MelvinorPreference.OPTIMIZATION_LEVEL);
    }

    /**
     * The FORWARD_ALL_CELLULAR_TRAFFIC preference short-circuits, so quota is queried only when it
     * is off. Otherwise any remaining quota above 0 passes, and an SQLException counts as false.
     */
    @Override
    public boolean isEnabled() {
        boolean serverQuotaOk;
        try {
            serverQuotaOk = this.preferences.getBoolean(MelvinorPreference.FORWARD_ALL_CELLULAR_TRAFFIC) || quota.getServerQuotaRemaining() > 0;
        } catch (SQLException e) {
            logger.warn("Error checking server quota", e);
            serverQuotaOk = false;
        }
        return serverQuotaOk;
    }

    /**
     * Uses capability id 2. It also returns true whenever isRoaming is true, so the id-4
     * capability implies this one.
     */
    @Override
    public boolean isReady() {
        boolean isCompressionCapable = (this.preferences.isOptimizationBit1() && !getLabel().equals("0")) || hasWhitelistedCapability(2);
        if (logger.isDebugEnabled())
            logger.debug("isCompressionCapable=" + isCompressionCapable);
        return isCompressionCapable || isRoaming();
    }

    /**
     * Stores the roaming flag. This changes getLabel, and through it every label-gated check.
     */
    @Override
    public void setEnabled(boolean isRoaming) {
        this.roaming = isRoaming;
    }

    /**
     * When any whitelist is configured, the preference default is ignored. A matching entry
     * decides by its setting for this capability, and an unmatched request gets false. For
     * example, with a whitelist present and no entry for this uid, host or request, the result is
     * false even if defaultFlagValue is true. Without a whitelist, defaultFlagValue is returned as
     * is.
     */
    public final boolean isCapabilityEffective(int capability, String capabilityName, boolean defaultFlagValue, Integer uid, String host, HttpRequest req) {
        // if optimize whitelist is configured for at least one app or domain, then all capabilities need to be
        // configured and the default value will be false
        boolean isOptimizeWhitelistConfigured = this.config != null && this.config.isOptimizeWhitelistConfigured();
        boolean isEffective;
        if (isOptimizeWhitelistConfigured) {
            DataWhitelistConfig dataWhitelistConfig = this.config.getDataWhitelistConfig(uid, host, req);
            if (dataWhitelistConfig != null) {
                // whitelisting is active, override defaultFlagValue with the configured value for this capability' from the look-up result
                isEffective = dataWhitelistConfig.isCapabilityEnabled(capability);
            } else {
                // whitelisting is active, but this app request is not whitelisted
                isEffective = false;
            }
            if (logger.isDebugEnabled())
                logger.debug("isCapabilityEffective: capability=" + capabilityName + " found whitelist, effective=" + isEffective);
        } else {
            // no optimize whitelist configured, therefore keep defaultFlagValue
            isEffective = defaultFlagValue;
            if (logger.isDebugEnabled())
                logger.debug("isCapabilityEffective: capability=" + capabilityName + " using default " + isEffective);
        }
        return isEffective;
    }

    /**
     * checks if the whitelist contains the capability, even if not effective
     */
    public final boolean hasWhitelistedCapability(int capability) {
        // A null config means there is no whitelist, so no capability can be whitelisted.
        if (this.config == null) {
            return false;
        }
        // Scans app entries, then domain entries, and returns true at the first one enabling the
        // id. No uid or host is involved, so a match for any app counts.
        if (this.config.getOptimizeAppsWhitelist() != null) {
            DataWhitelistAppConfig[] apps = this.config.getOptimizeAppsWhitelist();
            for (DataWhitelistAppConfig app : apps) {
                if (app.isCapabilityEnabled(capability)) {
                    return true;
                }
            }
        }

        if (this.config.getOptimizeDomainsWhitelist() != null) {
            DataWhitelistDomainConfig[] apps = this.config.getOptimizeDomainsWhitelist();
            for (DataWhitelistDomainConfig app : apps) {
                if (app.isCapabilityEnabled(capability)) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Per-request compression check: capability id 2, with preference bit1 as the default.
     */
    @Override
    public boolean allowRequest(Integer uid, String host, HttpRequest req) {
        // isCompressionCapable
        return isCapabilityEffective(2, "compression", this.preferences.isOptimizationBit1(), uid, host, req);
    }

    /**
     * Per-request caching check: capability id 1, with preference bit0 as the default.
     */
    @Override
    public boolean allowRedirect(Integer uid, String host, HttpRequest req) {
        return isCapabilityEffective(1, "caching", this.preferences.isOptimizationBit0(), uid, host, req);
    }

    /**
     * Refuses only when all three capability branches fail. On a non-Wi-Fi connection each branch
     * reduces to its capability check; on Wi-Fi each branch also needs its own Wi-Fi preference.
     * For example, on Wi-Fi with isAvailable true but WIFI_CACHING off, and isReady and isMetered
     * false, the result is false.
     */
    @Override
    public boolean allowConnection(ConnectionInfo connector) {
        boolean policy = true;

        ConnectionType connectionType = connector.connectionType;

        // if not capable of anything and wifi + all wifi off return false
        if (!(this.isAvailable() && (connectionType != ConnectionType.WIFI || preferences.getBoolean(MelvinorPreference.WIFI_CACHING)))
                && !(this.isReady() && (connectionType != ConnectionType.WIFI || preferences.getBoolean(MelvinorPreference.ALLOW_WIFI_COMPRESSION)))
                && !(this.isMetered() && (connectionType != ConnectionType.WIFI || preferences.getBoolean(MelvinorPreference.THROTTLING_WIFI_VIDEO))))
        {
            policy = false;
        }
        return policy;
    }

    /**
     * Uses capability id 4 with preference bit2; isReady also returns true when this does.
     */
    @Override
    public boolean isRoaming() {
        boolean isMaxCompressionCapable = (this.preferences.isOptimizationBit2() && !getLabel().equals("0")) || hasWhitelistedCapability(4);
        if (logger.isDebugEnabled())
            logger.debug("isMaxCompressionCapable=" + isMaxCompressionCapable);
        return isMaxCompressionCapable;
    }

    /**
     * Uses capability id 12 with the bit2Or3 preference test.
     */
    @Override
    public boolean isMetered() {
        boolean isVideoThrottleCapable = (this.preferences.isOptimizationBit2Or3() && !getLabel().equals("0")) || hasWhitelistedCapability(12);
        if (logger.isDebugEnabled())
            logger.debug("isVideoThrottleCapable=" + isVideoThrottleCapable);
        return isVideoThrottleCapable;
    }

    /**
     * Re-computes the set of UIDs that belong to each whitelisted app entry.
     */
    public void updateWhitelistedApps() {
        // Only app entries with a non-null package list are updated; each gets a fresh UID set
        // through updateUids. Package names the resolver cannot find are skipped, so an entry
        // whose packages all fail gets an empty set. Entries with a null list keep their previous
        // UIDs.
        logger.warn("Updating data whitelist apps");
        if (config != null && config.getOptimizeAppsWhitelist() != null) {
            for (DataWhitelistAppConfig app : this.config.getOptimizeAppsWhitelist()) {
                if (app.getApps() == null)
                    continue;
                HashSet<Integer> uids = new HashSet<>();

                for (String packageName : app.getApps()) {
                    try {
                        uids.add(this.uidResolver.resolveAppId(packageName));
                        if (logger.isDebugEnabled())
                            logger.debug("Adding app: " + packageName);
                    } catch (NotFoundException e) {
                        continue;
                    }
                }
                app.updateUids(uids);
            }
        }
    }

}
