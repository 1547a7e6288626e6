package app.di;

import com.velledex.ProductLicense;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.UIFeature;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.agent.ResponseListener;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceService;
import app.preferences.PreferenceStore;
import app.preferences.Transformer;
import app.util.ChartRenderer;
import app.preferences.StringUtils;

import org.slf4j.Logger;

/**
 * Thin wrapper over PreferenceService for optimization, Wi-Fi bonding and subscription settings.
 * The string "0" in OPTIMIZATION_LEVEL means optimization is off.
 */
public class MelvinorSettings {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(MelvinorSettings.class.getSimpleName());
    public final PreferenceService preferences;
    public final ResponseListener networkMonitor;
    public final PreferenceStore prefsStore;

    public final PreferenceResolver preferenceResolver;

    public MelvinorSettings(PreferenceService preferenceService, ResponseListener responseListener, PreferenceStore preferenceStore, PreferenceResolver preferenceResolver) {
        this.preferences = preferenceService;
        this.networkMonitor = responseListener;
        this.prefsStore = preferenceStore;
        this.preferenceResolver = preferenceResolver;
    }

    /**
     * Enabling copies the current data-savings UI level into OPTIMIZATION_LEVEL. If that level is
     * itself "0", enabling leaves optimization reported as off.
     */
    public void setOptimizationEnabled(boolean isOptimizationEnabled) {
        if (isOptimizationEnabled) {
            this.preferences.putString(MelvinorPreference.OPTIMIZATION_LEVEL, getDataSavingsLevel());
        } else {
            this.preferences.putString(MelvinorPreference.OPTIMIZATION_LEVEL, "0");
        }
    }

    /**
     * Stores the Wi-Fi load balancing and double-tap flags, optionally passing the status through the transformer first.
     */
    public void setWifiFeaturesEnabled(boolean wifiFeatureStatus, Transformer<Boolean, Boolean> wifiFeatureStatusTransformer) {
        // With a transformer, only the transformed value is stored; a null return from it fails
        // when unboxed. Both flags always receive the same value.
        if (wifiFeatureStatusTransformer != null) {
            wifiFeatureStatus = wifiFeatureStatusTransformer.func(wifiFeatureStatus)
                    .booleanValue();
        }
        this.preferences.putBoolean(MelvinorPreference.WIFI_LOADBAL_ENABLED, wifiFeatureStatus);
        this.preferences.putBoolean(MelvinorPreference.DOUBLE_TAP, wifiFeatureStatus);
    }

    public String getDataSavingsLevel() {
        return this.preferences.getString(MelvinorPreference.DATA_SAVINGS_LEVEL_UI);
    }

    /**
     * Builds the subscribe or unsubscribe dialog texts, falling back to the license texts where the billing config has none.
     */
    public SubscriptionText buildSubscriptionText(ProductLicense info, boolean isEnabled) {
        BillingConfig config = MoboConfigInstance.get().getGlobal().getBillingConfig();
        String title;
        String message;
        String pushButton;
        String pullButton;
        if (isEnabled) {
            title = config.getSubscribeTitleText();
            if (StringUtils.isEmpty(title)) {
                title = info.getLicenseName();
            }
            message = config.getSubscribeMessageText();
            if (StringUtils.isEmpty(message)) {
                message = info.getLongDescription();
            }
            if (StringUtils.isEmpty(message)) {
                message = info.getShortDescription();
            }
            pushButton = config.getSubscribeButtonText();
            if (StringUtils.isEmpty(pushButton)) {
                pushButton = info.getPurchaseButtonTextInactive();
            }
            pullButton = config.getConfirmSubscriptionButtonText();
        } else {
            title = config.getUnsubscribeTitleText();
            if (StringUtils.isEmpty(title)) {
                title = info.getLicenseName();
            }
            message = config.getUnsubscribeMessageText();
            if (StringUtils.isEmpty(message)) {
                message = info.getLongDescription();
            }
            if (StringUtils.isEmpty(message)) {
                message = info.getShortDescription();
            }
            pushButton = config.getUnsubscribeButtonText();
            if (StringUtils.isEmpty(pushButton)) {
                pushButton = info.getPurchaseButtonTextActive();
            }
            pullButton = null;
        }
        return new SubscriptionText(title, message, pushButton, config.getUnsubscribeCancelButtonText(), pullButton);
    }

    /**
     * True only when the level is not "0" and the OPTIMIZE UI feature is enabled. Both conditions
     * must hold.
     */
    public boolean isOptimizationEnabled() {
        return !this.preferences.getString(MelvinorPreference.OPTIMIZATION_LEVEL)
                .equals("0") && ChartRenderer.isFeatureEnabled(this.preferences, UIFeature.OPTIMIZE);
    }

    public boolean isWifiPrivacyEnabled() {
        return this.preferences.getBoolean(MelvinorPreference.WIFI_PRIVACY);
    }

    public boolean isOptimizationFeatureEnabled() {
        return ChartRenderer.isCellularOptimized(this.preferences) || ChartRenderer.isWifiOptimized(this.preferences);
    }

    /**
     * Check if open Wi-Fi notification is enabled and either Wi-Fi privacy or optimization is enabled.
     *
     * @return true if the user should be notified about open Wi-Fi
     */
    public boolean shouldNotifyOpenWifi() {
        MoboConfigInstance.get()
                .getGlobal()
                .getOpenWifiDetectionConfig();
        return this.preferences.getBoolean(MelvinorPreference.NOTIFY_OPEN_WIFI) && (isWifiPrivacyEnabled() || isOptimizationFeatureEnabled());
    }

    /**
     * Return true if safeDNS or blacklist is enabled.
     *
     * @return false if nothing is enabled
     */
    public boolean isBlacklistOrSafeDnsEnabled() {
        return this.preferences.getBoolean(MelvinorPreference.BLACKLIST_ENABLED) || this.preferences.getBoolean(
                MelvinorPreference.DNS_USE_SAFE_DNS);
    }

    /**
     * Overwrites any stored bonding policy with the global config default and logs a warning.
     */
    public final void resetBondingPolicy() {
        String defaultPolicy = MoboConfigInstance.get().getGlobal().getWifiBonding().getPolicy();
        this.preferences.putString(MelvinorPreference.WIFI_BONDING_POLICY, defaultPolicy);
        LOG.warn("Resetting bonding policy to default: {}", defaultPolicy);
    }

    public void setDataSavingsLevel(String level) {
        this.preferences.putString(MelvinorPreference.DATA_SAVINGS_LEVEL_UI, level);
    }

    /**
     * A stored policy that the bonding config does not recognise (NotFoundException) is replaced
     * with the default. A known policy is left untouched.
     */
    public void validateBondingPolicy() {
        String currentPolicy = this.preferences.getString(MelvinorPreference.WIFI_BONDING_POLICY);
        WifiBondingConfig config = MoboConfigInstance.get().getGlobal().getWifiBonding();
        try {
            config.getPolicyValues(currentPolicy);
        } catch (NotFoundException e) {
            LOG.warn("Current bonding policy does not exist: {}", currentPolicy);
            resetBondingPolicy();
        }
    }
}
