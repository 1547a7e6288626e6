/*
 * Schedules generic reminder notifications from the global user-messaging config, recording
 * reminder ids and their notification ids in two preference string sets. The constructor checks
 * the config's notification id range before anything is scheduled. onSurveyShown first passes any
 * notifications already recorded to rescheduleAll, then schedules new ones when reminders are
 * active or an override is set. onScheduleComplete empties both sets, which shouldShow reads as
 * nothing being scheduled. The override flag is read by isOverriding and set to false by
 * onOverrideStart.
 */
package app.reminders;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.UserMessagingConfig;
import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;
import app.preferences.ReminderScheduler;
import app.preferences.SurveyPrompter;

import java.util.HashSet;

import org.slf4j.Logger;

import static com.velledex.utilities.MelvinorPreference.LICENSE_ACTIVE;
import static com.velledex.utilities.MelvinorPreference.SCHEDULED_GENERIC_REMINDERS_ID;
import static com.velledex.utilities.MelvinorPreference.SCHEDULED_GENERIC_REMINDERS_NOTIFICATION_IDS;

public abstract class GenericReminderScheduler extends ReminderScheduler implements SurveyPrompter {
    public UserMessagingConfig userMessagingConfig;
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(GenericReminderScheduler.class
            .getName());

    public GenericReminderScheduler(PreferenceService preferenceService) {
        super(preferenceService);
        // Read once here; isActive and onSurveyShown use this copy, while shouldShow reads the
        // global config again on each call.
        userMessagingConfig = MoboConfigInstance.get().getGlobal().getUserMessagingConfig();

        // With a reminder config, notificationBase must be at least 400 and notificationBase +
        // maxReminders at most 650. Base 500 with 100 reminders ends at 600 and passes; base 600
        // with 100 reminders ends at 700 and throws. Without a reminder config nothing is checked.
        if (userMessagingConfig.getReminderConfig() != null)
            if (userMessagingConfig.getReminderConfig().getNotificationBase() >= 400 &&
                    userMessagingConfig.getReminderConfig().getNotificationBase() +
                            userMessagingConfig.getReminderConfig().getMaxReminders() <= 650) {
                // notification ids are within the allowed range
            } else
                throw new IllegalStateException("GENERIC NOTIFICATION IDS outside of allowable range: "
                        + "notificationBase: " + userMessagingConfig.getReminderConfig().getNotificationBase()
                        + "maxReminder: " + userMessagingConfig.getReminderConfig().getMaxReminders()
                        + "NOTIFICATION_BASE: " + 400
                        + "NOTIFICATION_MAX: " + 650);
    }

    @Override
    public boolean isActive() {
        return userMessagingConfig != null && userMessagingConfig.getReminderConfig() != null;
    }

    @Override
    public void onOverrideStart() {
        // Sets the override flag back to false when an override starts, so isOverriding returns
        // false until the flag is set again.
        preferences.putBoolean(MelvinorPreference.OVERRIDE_GENERIC_REMINDER_SCHEDULES, false);
    }

    @Override
    public boolean isOverriding() {
        return preferences.getBoolean(MelvinorPreference.OVERRIDE_GENERIC_REMINDER_SCHEDULES);
    }

    @Override
    public void onScheduleComplete() {
        logger.warn("Notification: clearSchedule");
        preferences.putStringSet(SCHEDULED_GENERIC_REMINDERS_NOTIFICATION_IDS,
                new HashSet<String>());
        preferences.putStringSet(SCHEDULED_GENERIC_REMINDERS_ID, new HashSet<String>());
    }

    @Override
    public boolean shouldShow(PreferenceService preferenceService) {
        UserMessagingConfig userMessagingConfig = MoboConfigInstance.get().getGlobal().getUserMessagingConfig();
        // True only when a reminder config exists, no generic reminder ids are recorded, and
        // either the config does not limit notifications to active licenses or LICENSE_ACTIVE is
        // set.
        if (userMessagingConfig.getReminderConfig() != null
                && preferenceService.getStringSet(SCHEDULED_GENERIC_REMINDERS_ID).isEmpty()) {

            if (userMessagingConfig.getReminderConfig().isOnlyNotifyForActiveLicense() &&
                    !preferenceService.getBoolean(LICENSE_ACTIVE)) {
                logger.warn("should post generic notifications false");
                return false;
            }
            logger.warn("should post generic notifications true");
            return true;
        } else {
            logger.warn("should post generic notifications false");
            return false;
        }
    }

    @Override
    public void onSurveyShown() {
        // perform the refresh
        if (isActive() && preferences.getStringSet(SCHEDULED_GENERIC_REMINDERS_NOTIFICATION_IDS).size() > 0) {
            ReminderConfig config = userMessagingConfig.getReminderConfig();
            logger.warn("cancelling Reminders: generic_reminder_notif present");
            rescheduleAll(SCHEDULED_GENERIC_REMINDERS_NOTIFICATION_IDS, config);
        }

        // perform the start
        logger.warn("setGenericReminderNotifications ");
        boolean hasReminder = isActive();
        boolean isOverriding = isOverriding();
        // Passed to scheduleReminders together with the config's notification base and both
        // preference keys.
        long installTime = userMessagingConfig.getNotificationStartDateMillis();
        // An override forces scheduling even when reminders are inactive, provided a reminder
        // config exists.
        if ((isActive() || isOverriding) && userMessagingConfig.getReminderConfig() != null) {
            logger.warn("hasReminder:  {} override:  {}", hasReminder, isOverriding);
            scheduleReminders(userMessagingConfig.getReminderConfig().getNotificationBase(),
                    SCHEDULED_GENERIC_REMINDERS_ID,
                    SCHEDULED_GENERIC_REMINDERS_NOTIFICATION_IDS,
                    userMessagingConfig.getReminderConfig(), installTime);
        }
    }
}
