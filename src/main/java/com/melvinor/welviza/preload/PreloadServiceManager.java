package com.melvinor.welviza.preload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.account.ServiceDescriptor;
import app.lifecycle.ServiceStarter;
import app.preferences.PreferenceService;
import app.cache.manager.PrivacyToggle;

/**
 * The preload flavour's service manager in proxy mode (PreloadManagerProvider hands it out for a
 * non-VPN install), and its steps around the EULA that a preloaded install shows until the user has
 * handled it (EULA_STATE reaching {@link #EULA_HANDLED}), first after boot and then again each
 * EULAShowDelayMs.
 */
public class PreloadServiceManager extends ServiceManager {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(PreloadServiceManager.class.getName());

    /** EULA_STATE once the user ticked the box or dismissed the EULA three times. */
    public static final int EULA_HANDLED = 3;

    @Override
    public void onBootCompleted(Context context) {
        handleBootCompleted(context, this.serviceRunner, preferences, this.serviceJobConfig);
        prepareOnBoot(context, this.serviceRunner, preferences);
        super.onBootCompleted(context);
    }

    @Override
    public void onPackageUpgraded(Context context) {
        handlePackageUpgraded(context, this.serviceRunner, preferences, this.serviceJobConfig);
        super.onPackageUpgraded(context);
    }

    /** After a reboot the EULA is offered again while it is not handled. */
    public static void handleBootCompleted(Context context, ServiceDescriptor serviceDescriptor, PreferenceService preferences, PrivacyToggle platformRestrictions) {
        startEulaService(context, serviceDescriptor, preferences, platformRestrictions);
    }

    /** On the first boot the EULA's first showing is set to now. */
    public static void prepareOnBoot(Context context, ServiceDescriptor serviceDescriptor, PreferenceService preferences) {
        if (preferences.getLong(MelvinorPreference.EULA_SHOWN_TIME) == 0L) {
            preferences.putLong(MelvinorPreference.EULA_SHOWN_TIME, System.currentTimeMillis());
        }
    }

    /** An upgrade keeps the EULA state; one that is not handled is offered again. */
    public static void handlePackageUpgraded(Context context, ServiceDescriptor serviceDescriptor, PreferenceService preferences, PrivacyToggle platformRestrictions) {
        startEulaService(context, serviceDescriptor, preferences, platformRestrictions);
    }

    /** The settings relay opens the navigator's screen; logged for the support trail. */
    public static void prepareSettings(ServiceDescriptor navigator, Activity activity, Logger log) {
        log.info("Settings relay from {} to {}", activity.getClass().getSimpleName(), navigator.getActivityClass());
    }

    /** Records whether the user is past the EULA, after EulaAcceptListener changed its state. */
    public static void saveState(Context context, PreferenceService preferences) {
        boolean handled = isEulaHandled(preferences);
        preferences.putBoolean(MelvinorPreference.EULA_NAVIGATED, handled);
        logger.info("EULA state {} shown {} times, handled {}", preferences.getInt(MelvinorPreference.EULA_STATE),
                preferences.getInt(MelvinorPreference.EULA_NOTIFICATION_SHOWN), handled);
    }

    public static boolean isEulaHandled(PreferenceService preferences) {
        return preferences.getInt(MelvinorPreference.EULA_STATE) >= EULA_HANDLED;
    }

    private static void startEulaService(Context context, ServiceDescriptor serviceDescriptor, PreferenceService preferences, PrivacyToggle platformRestrictions) {
        if (!isEulaHandled(preferences)) {
            ServiceStarter.startServiceSafely(context, new Intent(context, EulaService.class), platformRestrictions, serviceDescriptor, false);
        }
    }
}
