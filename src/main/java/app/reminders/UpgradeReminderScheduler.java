/*
 * Schedules upgrade reminder notifications from the global new-feature config, recording them in
 * two preference string sets, one for reminder ids and one for notification ids. isSurveyDue only
 * reports whether that config and its reminder config both exist, and both stop and refresh depend
 * on it. stop decides whether to schedule based on the INTRO_NEW_FEATURES flag or an override.
 * refresh passes notifications that are already recorded to rescheduleAll. onScheduleComplete
 * empties both sets.
 */
package app.reminders;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.NewFeatureConfig;
import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;
import app.preferences.ReminderScheduler;
import app.preferences.SurveyLifecycle;

import java.util.HashSet;

import org.slf4j.Logger;

import static com.velledex.utilities.MelvinorPreference.APP_VERSION;
import static com.velledex.utilities.MelvinorPreference.INTRO_NEW_FEATURES;
import static com.velledex.utilities.MelvinorPreference.OVERRIDE_UPGRADE_REMINDER_SCHEDULES;
import static com.velledex.utilities.MelvinorPreference.SCHEDULED_UPGRADE_REMINDERS_ID;
import static com.velledex.utilities.MelvinorPreference.SCHEDULED_UPGRADE_REMINDERS_NOTIFICATION_ID;

@Deprecated
public abstract class UpgradeReminderScheduler extends ReminderScheduler implements SurveyLifecycle {
    public NewFeatureConfig newFeatureConfig;
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(UpgradeReminderScheduler.class
            .getName());

    public UpgradeReminderScheduler(PreferenceService preferences) {
        super(preferences);

        // Read once at construction and may be null. Each use below is guarded by a null check or
        // by isSurveyDue.
        newFeatureConfig = MoboConfigInstance.get().getGlobal().getNewFeatureConfig();
    }

    @Override
    public boolean isSurveyDue() {
        return newFeatureConfig != null && newFeatureConfig.getReminderConfig() != null;
    }

    @Override
    public void stop() {
        logger.warn("setUpgradeReminderNotifications ");
        logger.warn("UpgradeNotification: shouldNotify");
        boolean shouldNotify = false;
        if (newFeatureConfig == null) {
            logger.warn("UpgradeNotification: newFeatureConfig is null");
        } else {
            boolean onActiveLicense = newFeatureConfig.isNotifyOnActiveLicense();
            String appVersion = preferences.getString(APP_VERSION);
            logger.warn("UpgradeNotification: shouldNotify: onActiveLicense: {} appVersion: {} licenseActive: {}",
                    onActiveLicense, appVersion);
            // shouldNotify becomes true only when the config chain exists and INTRO_NEW_FEATURES
            // is true. The license and version values read above are only logged.
            if (!isSurveyDue()) {
                logger.warn("UpgradeNotification: !shouldNotify: newFeatureConfig || reminderConfig is null");
            } else if (!preferences.getBoolean(INTRO_NEW_FEATURES)) {
                logger.warn("UpgradeNotification: !shouldNotify: INTRO_NEW_FEATURES is false");
            } else {
                shouldNotify = true;
            }

            logger.warn("UpgradeNotification: shouldNotify: {}", shouldNotify);
        }

        boolean isOverriding = isOverriding();
        // Override still needs a newFeatureConfig with a reminder config to schedule.
        if ((shouldNotify || isOverriding) && isSurveyDue()) {
            logger.warn("shouldNotify:  {} override:  {}", shouldNotify, isOverriding);
            scheduleReminders(300,
                    SCHEDULED_UPGRADE_REMINDERS_ID,
                    SCHEDULED_UPGRADE_REMINDERS_NOTIFICATION_ID,
                    newFeatureConfig.getReminderConfig(), 0L);
        }
    }

    @Override
    public void refresh() {
        // Returning early also prevents newFeatureConfig from being dereferenced when it is null.
        if (!isSurveyDue())
            return;

        // perform refresh
        if (preferences.getStringSet(SCHEDULED_UPGRADE_REMINDERS_NOTIFICATION_ID).size() > 0) {
            ReminderConfig config = newFeatureConfig.getReminderConfig();
            logger.warn("cancelling Reminders: upgrade_reminder_notif present");
            rescheduleAll(SCHEDULED_UPGRADE_REMINDERS_NOTIFICATION_ID, config);
        }
    }

    @Override
    public boolean isOverriding() {
        return preferences.getBoolean(OVERRIDE_UPGRADE_REMINDER_SCHEDULES);
    }

    @Override
    public void onScheduleComplete() {
        logger.warn("Upgrade Notification: clearSchedule");
        preferences.putStringSet(SCHEDULED_UPGRADE_REMINDERS_NOTIFICATION_ID,
                new HashSet<String>());
        preferences.putStringSet(SCHEDULED_UPGRADE_REMINDERS_ID, new HashSet<String>());
    }


}
