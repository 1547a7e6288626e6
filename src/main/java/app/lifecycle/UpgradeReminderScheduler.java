/*
 * Schedules upgrade reminders through the alarm manager, on top of the base upgrade scheduler's
 * preferences and feature config. After a reboot, start clears both stored sets and hands the old
 * "id:time" entries to NotificationAlarms.rescheduleOnBoot, which calls back into scheduleAlarm
 * for each entry. scheduleAlarm builds the notification itself and arms a broadcast to
 * UpgradeNotificationPublisher. cancelNotification cancels through NotificationAlarms with the
 * same action, publisher class and request code, so the pending intents match.
 */
package app.lifecycle;

import app.account.match.AccountMatcher;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.velledex.common.config.notification.NotificationConfig;
import com.velledex.util.UpgradeNotificationPublisher;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.preferences.PreferenceService;

import androidx.core.app.NotificationCompat;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

@Deprecated
public class UpgradeReminderScheduler extends app.reminders.UpgradeReminderScheduler {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(UpgradeReminderScheduler.class.getSimpleName());
    public final Context context;
    public final AlarmManager alarmManager;
    /**
     * Its getMinThreads value is used as the notification's small icon resource.
     */
    public final ServiceDescriptor publisherStore;

    public UpgradeReminderScheduler(Context context, ServiceDescriptor publisherStore, PreferenceService preferenceService) {
        super(preferenceService);
        this.context = context;
        this.alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        this.publisherStore = publisherStore;
    }

    /**
     * Called on system reboot. Reschedules valid notifications.
     */
    @Override
    public void start() {
        logger.warn("UpgradeReminderScheduler: received onBoot");
        // getStringSet must return a non-null set here, because isEmpty is called on it without a
        // check.
        final Set<String> notifications = this.preferences.getStringSet(MelvinorPreference.SCHEDULED_UPGRADE_REMINDERS_NOTIFICATION_ID);

        if (notifications.isEmpty()) {
            logger.warn("onBoot: no pending");
            return;
        }

        // Rescheduling also needs the stored reminder id set to be non-empty. When it is empty,
        // both stored sets are left untouched.
        Set<String> oldNotifications = this.preferences.getStringSet(MelvinorPreference.SCHEDULED_UPGRADE_REMINDERS_ID);

        if (oldNotifications.isEmpty()) {
            // Nothing to reschedule.
            return;
        }

        // Clean
        this.preferences.putStringSet(MelvinorPreference.SCHEDULED_UPGRADE_REMINDERS_ID, new HashSet<>());
        // Both sets are cleared before rescheduling. The entries read above survive only in the
        // local set passed on below.
        this.preferences.putStringSet(MelvinorPreference.SCHEDULED_UPGRADE_REMINDERS_NOTIFICATION_ID, new HashSet<>());

        // Requires an available feature config
        if (!isSurveyDue()) {
            // On this path the stored reminders stay cleared and nothing is re-armed.
            logger.debug("onBoot: no new feature config or reminder configs available");
            return;
        }

        // rescheduleOnBoot calls this object's scheduleAlarm for each entry whose time is still
        // after the current clock. newFeatureConfig comes from the base class and is read only
        // after isSurveyDue returns true.
        NotificationAlarms.rescheduleOnBoot(
                notifications,
                newFeatureConfig.getReminderConfig(),
                this,
                MelvinorPreference.SCHEDULED_UPGRADE_REMINDERS_ID);
    }

    @Override
    public void cancelNotification(int nextID, NotificationConfig conf) {
        logger.warn("Upgrade: cancelled reminder id: {}", nextID);
        // A null preset name matches scheduleAlarm, which adds no preset extra or action. The
        // request code nextID, the action and the publisher class are what identify the pending
        // intent to cancel. The publisher component is then disabled.
        NotificationAlarms.cancelReminder(
                nextID,
                conf,
                null,
                "com.velledex.upgradeNotificationAction",
                UpgradeNotificationPublisher.class,
                publisherStore,
                alarmManager,
                context);
    }

    @Override
    public void scheduleAlarm(int nextID, long trigger, NotificationConfig conf) {
        Notification notif;

        // Run notification builder
        Intent intent = NotificationOverlayManager.createLaunchIntent(context);
        NotificationCompat.Builder builder = NotificationOverlayManager.createDefaultChannel(context);
        // Title and body are used as given, whereas NotificationAlarms.buildReminderIntent looks
        // them up through LocalizedTextConfig.
        builder.setContentTitle(conf.getTitle());
        builder.setContentText(conf.getBody());
        builder.setSmallIcon(publisherStore.getMinThreads());
        // Priority 2 is NotificationCompat.PRIORITY_MAX.
        builder.setPriority(2);
        builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        // Request code 0 with FLAG_UPDATE_CURRENT means every reminder shares one activity pending
        // intent, which is updated in place.
        PendingIntent pIntent = AccountMatcher.getActivityPendingIntent(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pIntent);
        notif = builder.build();

        // Build the pending intent
        Intent notificationIntent = new Intent(context, UpgradeNotificationPublisher.class);
        notificationIntent.putExtra("notification_id", nextID);
        // The built Notification travels as a Parcelable extra, so the receiver gets the finished
        // notification with the alarm broadcast.
        notificationIntent.putExtra("notification", notif);
        notificationIntent.setAction("com.velledex.upgradeNotificationAction");

        // Using nextID as the request code gives each reminder its own pending intent.
        // FLAG_CANCEL_CURRENT replaces an earlier one with the same id, so scheduling an id again
        // overrides its previous alarm.
        PendingIntent futureIntent = AccountMatcher.getBroadcastPendingIntent(context,
                nextID,
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        logger.warn("Upgrade: schedule alarmManager id: {} at: {} notif: {}", nextID, trigger, conf.getTitle());
        // This sets an RTC alarm, which does not wake the device, and enables the publisher
        // receiver component that cancelNotification disables.
        NotificationAlarms.scheduleAlarm(
                nextID,
                trigger,
                conf,
                futureIntent,
                UpgradeNotificationPublisher.class,
                this.alarmManager,
                this.context);
    }
}
