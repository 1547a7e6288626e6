/*
 * Schedules, cancels and restores generic reminder notifications as alarms. The actual intent and
 * alarm work is delegated to NotificationAlarms, with GenericNotificationPublisher as the target
 * and a fixed action string. reset runs after boot: it reads two id sets from preferences, empties
 * both, and reschedules the pending reminders only if reminders are active and should show.
 * scheduleAlarm decides whether the notification opens the messaging dialog instead.
 */
package app.lifecycle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.velledex.common.config.notification.NotificationConfig;
import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.util.GenericNotificationPublisher;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.preferences.PreferenceService;
import app.reminders.GenericReminderScheduler;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class ReminderScheduler extends GenericReminderScheduler {

    public static final Logger logger =
            MoboLogger.INSTANCE.getLogger(ReminderScheduler.class.getSimpleName());

    public final ServiceDescriptor reminderStore;
    public final AlarmManager alarmManager;
    public final Context context;

    public ReminderScheduler(Context context, ServiceDescriptor reminderStore, PreferenceService preferences) {
        super(preferences);
        this.context = context;
        this.reminderStore = reminderStore;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public void reset() {
        logger.warn("GenericReminderScheduler: received onBoot");

        Set<String> pending =
                preferences.getStringSet(MelvinorPreference.SCHEDULED_GENERIC_REMINDERS_NOTIFICATION_IDS);
        // With either set empty it returns early, leaving both stored sets untouched.
        if (pending.isEmpty()) {
            logger.debug("onBoot: no pending");
            return;
        }

        Set<String> activeReminderIntentIds =
                preferences.getStringSet(MelvinorPreference.SCHEDULED_GENERIC_REMINDERS_ID);
        if (activeReminderIntentIds.isEmpty()) {
            return;
        }

        // Both sets are emptied before the isActive and shouldShow checks, so when reminders are
        // inactive or hidden the stored ids are discarded, not kept for a later boot.
        preferences.putStringSet(MelvinorPreference.SCHEDULED_GENERIC_REMINDERS_ID, new HashSet<>());
        preferences.putStringSet(MelvinorPreference.SCHEDULED_GENERIC_REMINDERS_NOTIFICATION_IDS, new HashSet<>());

        if (!isActive()) {
            logger.debug("onBoot: no generic reminders configured ");
            return;
        }

        if (shouldShow(preferences)) {
            ReminderConfig reminderConfig = userMessagingConfig.getReminderConfig();
            logger.warn("GenericReminderScheduler: on boot should notify");
            // The pending ids read before the clear are passed on, together with the preference
            // key under which scheduled ids are stored.
            NotificationAlarms.rescheduleOnBoot(pending, reminderConfig, this,
                    MelvinorPreference.SCHEDULED_GENERIC_REMINDERS_ID);
        }

    }

    @Override
    public void cancelNotification(int id, NotificationConfig config) {
        logger.warn("GenericReminderScheduler: cancelled reminder id: {}", id);
        // No alternate action is passed, but the action string, publisher class and store are the
        // same ones scheduleAlarm uses.
        NotificationAlarms.cancelReminder(id, config, null,
                "com.velledex.genericNotificationAction",
                GenericNotificationPublisher.class, reminderStore, alarmManager, context);
    }

    @Override
    public void scheduleAlarm(int id, long delay, NotificationConfig notificationConfig) {

        // Stays null unless the messaging config says a notification should trigger the dialog.
        String alternateAction = null;
        if (userMessagingConfig.isNotificationTriggersDialog()) {
            alternateAction = "show_user_messaging_dialog";
        }

        PendingIntent pendingIntent = NotificationAlarms.buildReminderIntent(
                id, notificationConfig,
                alternateAction,
                "com.velledex.genericNotificationAction",
                GenericNotificationPublisher.class, reminderStore, context);

        // The value logged after "at" is the delay argument as given.
        logger.warn("GenericSchedule: schedule alarmManager id: {} at: {} notif: {}",
                id, delay, notificationConfig.getTitle());

        NotificationAlarms.scheduleAlarm(id, delay, notificationConfig, pendingIntent,
                GenericNotificationPublisher.class, alarmManager, context);
    }


}
