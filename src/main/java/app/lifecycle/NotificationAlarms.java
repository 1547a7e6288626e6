package app.lifecycle;

import app.account.match.AccountMatcher;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.notification.NotificationConfig;
import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.preferences.ReminderScheduler;
import app.preferences.StringUtils;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Alarm scheduler. Schedules or cancels alarms in alarm manager.
 */
public class NotificationAlarms {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(NotificationAlarms.class.getSimpleName());

    /**
     * Cancels the alarm intent and disables the publisher component if it is enabled.
     *
     * @param notificationId ID of the notification, used as the request code of the alarm intent.
     * @param notification The notification config to be used for building the notification content.
     * @param presetName Intent preset name. If not null it is added as a boolean extra and set as the launch intent action.
     * @param alarmActionName Action name for the alarm processor.
     * @param publisherClass Class of the publisher to be run when the intent is triggered.
     * @param appPackage Provides the small icon of the notification.
     * @param alarmManager Reference to the system Alarm service.
     * @param context System context
     */
    public static void cancelReminder(int notificationId,
                               NotificationConfig notification,
                               String presetName,
                               String alarmActionName,
                               Class<?> publisherClass,
                               ServiceDescriptor appPackage,
                               AlarmManager alarmManager,
                               Context context) {
        // The cancel only matches the scheduled alarm if this rebuilds an equal intent: same
        // publisher class, action and request code; extras are not part of the match.
        alarmManager.cancel(
                buildReminderIntent(
                        notificationId,
                        notification,
                        presetName,
                        alarmActionName,
                        publisherClass,
                        appPackage,
                        context));

        ComponentName receiver = new ComponentName(context, publisherClass);
        PackageManager pm = context.getPackageManager();

        // Disabling the publisher here means any other alarm still set for the same publisher
        // class will not be delivered to it.
        if (pm.getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            logger.warn("Disabling NotificationPublisher");
        }
    }

    /**
     * Builds a reminder intent used both for scheduling or cancelling.
     * Must be deterministic given the input parameters.
     *
     * @param notificationId ID of the notification, used as the request code of the alarm intent.
     * @param notification The notification config to be used for building the notification content.
     * @param presetName Intent preset name. If not null it is added as a boolean extra and set as the launch intent action.
     * @param alarmActionName Action name for the alarm processor.
     * @param publisherClass Class of the publisher to be run when the intent is triggered.
     * @param appPackage Provides the small icon of the notification.
     * @param context System context
     *
     * @return PendingIntent to be defined in the alarm manager
     */
    public static PendingIntent buildReminderIntent(int notificationId,
                                             NotificationConfig notification,
                                             String presetName,
                                             String alarmActionName,
                                             Class publisherClass,
                                             ServiceDescriptor appPackage,
                                             Context context){
        // Every call builds a new notification object; the alarm match depends only on the outer
        // intent, not on this payload.
        Notification notif;

        // Run notification builder
        Intent intent = NotificationOverlayManager.createLaunchIntent(context);

        // With a null preset name the launch intent keeps its default action and gets no extra.
        if (presetName != null){
            intent.putExtra(presetName, true);
            intent.setAction(presetName);
        }

        NotificationCompat.Builder builder = NotificationOverlayManager.createDefaultChannel(context);
        builder.setContentTitle(LocalizedTextConfig.get(notification.getTitle()));
        builder.setContentText(LocalizedTextConfig.get(notification.getBody()));
        builder.setSmallIcon(appPackage.getMinThreads());
        // Writes the builder field directly; the value is kept exactly as it was.
        builder.setPriority(2);
        builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        // Request code 0 with FLAG_UPDATE_CURRENT means all reminders built here share one content
        // intent, and the last build replaces its extras.
        PendingIntent pIntent = AccountMatcher.getActivityPendingIntent(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pIntent);
        notif = builder.build();

        // Build the pending intent
        Intent notificationIntent = new Intent(context, publisherClass);
        // The publisher reads the id and the prebuilt notification from these extras when the
        // alarm fires.
        notificationIntent.putExtra("notification_id", notificationId);
        notificationIntent.putExtra("notification", notif);
        notificationIntent.setAction(alarmActionName);

        // notificationId is the request code, so each id gets its own alarm slot.
        // FLAG_CANCEL_CURRENT drops any earlier intent with the same id before this one is
        // created.
        return AccountMatcher.getBroadcastPendingIntent(context,
                notificationId,
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Schedules single reminder alarm to fire at given time.
     *
     * @param notificationId ID of the notification.
     * @param time Trigger time for the notification
     * @param notification The notification config to be used for building the notification content.
     * @param intent The alarm intent to schedule
     * @param publisherClass Class of the publisher to be run when the intent is triggered.
     * @param alarmManager Reference to the system Alarm service.
     * @param context System context
     */
    public static void scheduleAlarm(int notificationId,
                             long time,
                             NotificationConfig notification,
                             PendingIntent intent,
                             Class publisherClass,
                             AlarmManager alarmManager,
                             Context context){

        logger.warn("alarmManager id: {} at: {} notif: {}", notificationId, time, notification.getTitle());
        // RTC is wall-clock time and does not wake the device; a time already in the past fires
        // right away.
        alarmManager.set(AlarmManager.RTC, time, intent);

        ComponentName receiver = new ComponentName(context, publisherClass);
        PackageManager pm = context.getPackageManager();

        // The publisher is enabled on every schedule so the alarm can be delivered; cancelReminder
        // turns it off again.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        logger.warn("Enabling NotificationPublisher");
    }

    /**
     * Reschedules the stored reminder triggers that are still in the future.
     *
     * @param notifications Alarm reminder queue, entries in the form "id:time".
     * @param reminderConfig Notification/ reminder configuration to use for building the notification reminder content.
     * @param scheduler Scheduler instance to be used for scheduling triggers
     * @param storeRemindersIn Storage location for the remaining (due) reminder triggers.
     */
    public static void rescheduleOnBoot(Set<String> notifications,
                                        ReminderConfig reminderConfig,
                                        ReminderScheduler scheduler,
                                        MelvinorPreference storeRemindersIn){
        String[] elements;
        // Read once, so every entry in the loop is compared against the same moment.
        long currTime = System.currentTimeMillis();

        for (String notif : notifications) {
            try {
                // Each entry is expected as "id:time", for example "7:1700000000000"; any entry
                // that does not split into exactly two parts is skipped.
                elements = StringUtils.splitPair(notif, ":");
                if (elements.length != 2){
                    continue;
                }

                // Long.valueOf throws NumberFormatException on a bad time, and the inner catch
                // does not cover this line, so that exception escapes the loop.
                if (Long.valueOf(elements[1]) > currTime){
                    try {
                        scheduler.scheduleAlarm(Integer.valueOf(elements[0]),
                                Long.valueOf(elements[1]),
                                reminderConfig.getNotification());

                        logger.warn("onBoot schedulling id: {}, time: {}, body: {}",
                                Integer.valueOf(elements[0]),
                                Long.valueOf(elements[1]),
                                reminderConfig.getNotification().getBody());

                        // The list passed here holds the rescheduled reminder id.
                        scheduler.storeReminderIds(storeRemindersIn,
                                reminderConfig,
                                new ArrayList<Integer>(Collections.singletonList(Integer.valueOf(elements[0]))));

                    } catch (NumberFormatException ex){
                        // Malformed entry, skip it.
                    }
                } else {
                    // Past entries are only logged and never scheduled again. A bad number here
                    // also throws NumberFormatException outside the inner catch.
                    logger.warn("onBoot skipping past notification id: {} time: {}",
                            Integer.valueOf(elements[0]),
                            Long.valueOf(elements[1]));
                }

            } catch (IllegalStateException e) {
                // Only IllegalStateException is caught per entry; other exceptions stop processing
                // of the remaining entries.
                logger.debug("Failed to parse reminders: {}", e);
            }
        }
    }
}
