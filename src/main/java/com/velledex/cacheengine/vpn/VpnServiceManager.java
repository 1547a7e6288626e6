/*
 * Routes VPN lifecycle events: device boot, package upgrade and command broadcasts. startVpn is
 * the shared start path. It asks BaseVpnCacheService.prepareVpn for a consent intent. If none
 * comes back, it records HASVPN as true and sends command 111; otherwise it records false.
 * onBootCompleted resets HASVPN before deciding whether to start. onPackageUpgraded adds one-time
 * upgrade steps: launch screens, optimization repair, feature checks and the license database
 * flag. onReceive injects its fields, then maps the disabled-notification action and several
 * command codes to local handling, passing everything else to ServiceManager.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Constants.StateChangeReason;
import com.velledex.utilities.DottedVersion;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.PreferenceValue;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.SurveyManager;
import app.preferences.SurveyPrompter;
import app.preferences.SurveyLifecycle;
import app.preferences.PreferenceService;
import app.cache.manager.ValroVoMarker;
import app.di.MelvinorSettings;
import app.util.NewFeatureCheck;
import app.agent.ReportFileProvider;
import app.agent.PreferenceStore;
import app.lifecycle.NotificationOverlayManager;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;

public class VpnServiceManager extends ServiceManager {
    /**
     * Logger object
     */
    public final static Logger logger = MoboLogger.INSTANCE.getLogger(VpnServiceManager.class.getSimpleName());


    @Inject
    public PreferenceStore deviceInfo;

    @Inject
    public ReportFileProvider whitelistStore;

    /**
     * Handles updates to user's current version of Melvinor
     */
    @Inject
    public SurveyManager upgradeHandler;

    /**
     * Handles features that have been introduced to user's Melvinor
     */
    @Inject
    public SurveyLifecycle featureUpgrader;

    /**
     * Schedules the reminders
     */
    @Inject
    public SurveyPrompter reminderScheduler;

    @Inject
    public PreferenceService moboSharedPrefs;

    @Inject
    public MelvinorSettings cacheServiceController;

    @Inject
    public ValroVoMarker valroVoMarker;

    @Inject
    public MelvinorSettings optimizationManager;

    public void handleStart(Context context) {
        // Delegates to startVpn unchanged.
        startVpn(context);
    }

    @Override
    public void onBootCompleted(Context context) {
        super.onBootCompleted(context);
        // HASVPN and WHITELIST_SHOWN are set to false on every boot, so isStartActivity sees
        // HASVPN as false until startVpn sets it again.
        Map<MelvinorPreference, PreferenceValue> valueMap = new HashMap<MelvinorPreference, PreferenceValue>();
        valueMap.put(MelvinorPreference.WHITELIST_SHOWN, new PreferenceValue(PreferenceValue.Dynamic.STATIC, false));
        valueMap.put(MelvinorPreference.HASVPN, new PreferenceValue(PreferenceValue.Dynamic.STATIC, false));
        moboSharedPrefs.putPreferences(valueMap);

        boolean enableOnReboot = moboSharedPrefs.getBoolean(MelvinorPreference.ENABLE_ON_REBOOT);
        boolean enabled = moboSharedPrefs.getBoolean(MelvinorPreference.ENABLED);
        // Both preferences must be true. For example, ENABLED true with ENABLE_ON_REBOOT false
        // leaves the VPN stopped after boot.
        if (enableOnReboot && enabled) {
            startVpn(context);
        }
    }

    @Override
    public void onPackageUpgraded(Context context) {
        logger.warn("onUpgrade");

        super.onPackageUpgraded(context);

        moboSharedPrefs.putBoolean(MelvinorPreference.EULA_NAVIGATED, true);
        if (moboSharedPrefs.getBoolean(MelvinorPreference.ENABLED)) {
            startVpn(context);
        }

        //Melvinor app was updated
        moboSharedPrefs.putBoolean(MelvinorPreference.UPGRADE_TO_BLACKLIST, true);
        boolean gzipEnabled = whitelistStore.isZipEnabled();
        List<String> attachments = whitelistStore.getAttachmentNames();
        // The launch screen opens when zipping is on or any attachment name exists. A null launch
        // intent is skipped.
        if (gzipEnabled || !attachments.isEmpty()) {
            Intent intent = NotificationOverlayManager.createLaunchIntent(context);
            if (intent != null) {
                context.startActivity(intent);
            }
        }
        // If opt out is enabled force the user to do the opt-in again.
        // Since the application is updated we redirect the user to the
        // opt-in screen.
        if (!moboSharedPrefs.getBoolean(MelvinorPreference.OPTIMIZE_OPTED_IN)) {
            // checking if the opt-in is compulsory.
            if (MoboConfigInstance.get().getGlobal().getSetupWizardConfig().isOptInRequired()) {
                logger.warn("Launching wizard to opt-in");
                // The setup activity pops up if the user needs to opt-in.
                Intent intent = NotificationOverlayManager.createLaunchIntent(context);
                if (intent != null) {
                    context.startActivity(intent);
                }
            }
        }
        upgradeHandler.scheduleInstallReminders();

        // check version and modify DATA_SAVINGS_LEVEL_UI_PREF accordingly
        String prevVer = this.moboSharedPrefs.getString(MelvinorPreference.PREVIOUS_APP_VERSION);
        // A missing previous version counts as a fresh install, so the optimization repair is
        // skipped.
        if (prevVer == null) {
            NewFeatureCheck.LOGGER.warn("fixOptimizationLevel: not an upgrade, nothing to fix");
        } else {
            try {
                DottedVersion prevVersion = new DottedVersion(prevVer);
                DottedVersion upgradeVersion = new DottedVersion("3.0.0.335");
                if (upgradeVersion.isNewer(prevVersion) &&
                        !optimizationManager.isOptimizationEnabled()) {
                    NewFeatureCheck.LOGGER.warn("fixOptimizationLevel: optimization was disabled, " +
                                    "enabling (prevVer {})",
                            prevVer);
                    // remove the DATA_SAVINGS_LEVEL_UI_PREF to allow default optimization setting
                    // to be used.
                    this.moboSharedPrefs.removePreference(MelvinorPreference.DATA_SAVINGS_LEVEL_UI);
                    optimizationManager.setOptimizationEnabled(true);
                }
            } catch (ParseException e) {
                // An unparseable stored version only logs, and the remaining upgrade steps still
                // run.
                NewFeatureCheck.LOGGER.warn("fixOptimizationLevel: cannot parse version {}", prevVer);
            }
        }

        // check if new features to be introduced
        try {
            NewFeatureCheck.checkNewFeatures(moboSharedPrefs);
            // This is reached only when checkNewFeatures does not throw.
            featureUpgrader.stop();
        } catch (ParseException e) {
            logger.error("Unable to parse version to introduce features");
        }

        // generic reminder that has survey or msg - display previous survey if any
        if (reminderScheduler.shouldShow(moboSharedPrefs)) {
            logger.warn("genericReminderScheduler should notify");
            reminderScheduler.onSurveyShown();
        }


        boolean resetDB = MoboConfigInstance.get().getGlobal().getBillingConfig().isResetProductLicenseDBOnUpgrade();
        String prevVerStr = this.moboSharedPrefs.getString(MelvinorPreference.PREVIOUS_APP_VERSION);
        NewFeatureCheck.LOGGER.warn("resetPrductLicenseDB check: resetOnUpgrade: {} "
                + "prevVerStr: {}", resetDB, prevVerStr);
        // A null previous version means a first launch, so the reset flag is set only on a real
        // upgrade with reset enabled in the config.
        if (resetDB && prevVerStr != null) {
            // If resetDB is true and prevVer is not first app launch
            // (which means prevVer is not null), then it means this app is upgraded.
            // So we set the reset pref to be true to reset Product License DB.
            NewFeatureCheck.LOGGER.warn("resetPrductLicenseDB set resetDB pref to true:", resetDB, prevVerStr);
            this.moboSharedPrefs.putBoolean(MelvinorPreference.RESET_PRODUCT_LICENSE_DB_ON_UPGRADE, true);
        }
    }


    /**
     * Sets ENABLED only when it is false, then opens the main activity. CLEAR_TASK together with
     * NEW_TASK replaces any existing task of that activity.
     */
    public final void enableAndLaunch(Context context) {
        boolean enabled = moboSharedPrefs.getBoolean(MelvinorPreference.ENABLED);
        if (!enabled) {
            moboSharedPrefs.putBoolean(MelvinorPreference.ENABLED, true);
        }
        Intent intent = new Intent(context, serviceRunner.getMainActivityClass()).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * This is the method that starts the actual VPN.
     *
     * @param context Android environment
     */
    public void startVpn(Context context) {

        Intent result = null;
        try {
            result = BaseVpnCacheService.prepareVpn(context, proxyManager.getRedirectState());
        } catch (VpnRunningException e) {
            logger.error("startVpnServiceOrActivity() error called BaseVpnCacheService.prepareVpn()", e);
        }
        // A VpnRunningException leaves result null, so that case also records HASVPN as true and
        // sends command 111.
        if (result == null) {
            logger.debug("startVpnServiceOrActivity() HASVPN true");
            moboSharedPrefs.putBoolean(MelvinorPreference.HASVPN, true);
            ServiceManager.sendCommand(context, 111);
        } else {
            logger.warn("startVpnServiceOrActivity() Setting HASVPN to false");
            moboSharedPrefs.putBoolean(MelvinorPreference.HASVPN, false);
        }

        // generic reminder that has survey - show previous survey if any
        if (reminderScheduler.shouldShow(moboSharedPrefs)) {
            reminderScheduler.onSurveyShown();
        }
    }

    @Override
    public void checkForwardingConfig(Context context) {
        // When the purchasing preference is false, the forwarding config is not checked at all.
        if (isValroVoPurchasingEnabled()) {
            super.checkForwardingConfig(context);
        }
    }

    /**
     * Method to check if secure wifi purchasing is enabled.
     *
     * @return boolean
     */
    public boolean isValroVoPurchasingEnabled() {
        return this.moboSharedPrefs.getBoolean(MelvinorPreference.ACTIVATE_SECURE_WIFI_PURCHASING);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	// Injection runs on every broadcast, before any injected field is used below.
    	MelvinorContextRegistry.INSTANCE.getMelvinorContext(context.getApplicationContext()).inject(this);
        // A missing command extra becomes 500, which matches none of the codes below and falls
        // through to the base handler.
        int command = intent.getIntExtra("command", 500);
        if (intent.getAction().equals("com.velledex.cacheengine.START_DISABLED_MELVINOR_NOTIFICATION")) {
            enableAndLaunch(context);
        } else if (intent.getAction().equals("com.velledex.cacheengine.ACTION_COMMAND") && command == 118) {
            // For codes 118 and 119, base handling runs first, then the redirect is re-evaluated
            // with the matching captive portal reason.
            super.onReceive(context, intent);
            proxyManager.shouldRedirect(StateChangeReason.CAPTIVE_PORTAL_CAPTIVE);
        } else if (intent.getAction().equals("com.velledex.cacheengine.ACTION_COMMAND") && command == 119) {
            super.onReceive(context, intent);
            proxyManager.shouldRedirect(StateChangeReason.CAPTIVE_PORTAL_LOGGED_IN);
        } else if (intent.getAction().equals("com.velledex.cacheengine.ACTION_COMMAND") && command == 120) {
            // Codes 120, 127 and 121 are handled only here; the base onReceive is not called for
            // them.
            proxyManager.setActive(true);
        } else if (intent.getAction().equals("com.velledex.cacheengine.ACTION_COMMAND") && command == 127) {
            proxyManager.setState(true, true);
        } else if (intent.getAction().equals("com.velledex.cacheengine.ACTION_COMMAND") && command == 121) {
            proxyManager.setActive(false);
        } else {
            super.onReceive(context, intent);
        }
    }
}
