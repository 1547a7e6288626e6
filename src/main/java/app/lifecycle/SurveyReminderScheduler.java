package app.lifecycle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.notification.NotificationConfig;
import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.util.SurveyNotificationPublisher;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.preferences.PreferenceService;

import java.util.Set;

import org.slf4j.Logger;

/**
 * Survey reminder scheduler for Alarm manager.
 * Abstracts the notification scheduler over alarm manager.
 */
public class SurveyReminderScheduler extends app.reminders.SurveyReminderScheduler {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(SurveyReminderScheduler.class.getName());
    public final Context context;
    public final AlarmManager alarmManager;
    public final ServiceDescriptor publisherStore;

    @Deprecated
    public SurveyReminderScheduler(Context context, ServiceDescriptor publisherStore, PreferenceService appPreferences) {
        super(appPreferences);
        this.context = context;
        this.alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        this.publisherStore = publisherStore;
    }

    /**
     * Called on system reboot. Reschedules valid notifications.
     */
    @Override
    public void cancelReminders() {
        logger.warn("Survey: Scheduler received onBoot");
        // The entries read here are the "id:time" pairs that rescheduleOnBoot parses.
        final Set<String> notifications = preferences.getStringSet(MelvinorPreference.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID);
        if (notifications == null || notifications.isEmpty()) {
            logger.warn("Survey: no pending reminders on boot");
            return;
        }

        // Use the reminder config of the last phase with an enabled survey reminder.
        ReminderConfig cfg = null;
        TrialPhaseConfig []phaseConfigs = MoboConfigInstance.get().getGlobal().getTrial().getPhases();

        // All phases are scanned, so a later enabled phase overrides an earlier one.
        for (TrialPhaseConfig ph : phaseConfigs) {
            if (ph.getSurvey().getReminder().isEnabled()) {
                cfg = ph.getSurvey().getReminder();
            }
        }

        // Clean
        this.preferences.putStringSet(MelvinorPreference.SCHEDULED_SURVEY_REMINDERS_ID, null);

        // The id store is already cleared at this point, so both stores end up empty and no
        // reminder is restored.
        if (cfg == null) {
            // No active reminder config: clear the scheduled items.
            logger.warn("Survey: onBoot not active reminder config, clearing scheduled items");
            this.preferences.putStringSet(MelvinorPreference.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID, null);
            return;
        }

        // Reschedule notifications.
        NotificationAlarms.rescheduleOnBoot(notifications, cfg, this,
                MelvinorPreference.SCHEDULED_SURVEY_REMINDERS_ID);
    }

    /**
     * Cancels the pending notification in the notification/ alarm queue.
     *
     * @param nextID ID of the notification to cancel.
     * @param conf Notification configuration.
     */
    @Override
    public void cancelNotification(int nextID, NotificationConfig conf) {
        logger.warn("Trial: cancelled reminder id: {}", nextID);
        // The preset name, action and publisher must stay identical to setAlarm, or the built
        // intent will not match and the cancel does nothing.
        NotificationAlarms.cancelReminder(
                nextID,
                conf,
                "show_survey",
                "com.velledex.surveyNotificationAction",
                SurveyNotificationPublisher.class,
                publisherStore,
                alarmManager,
                context);
    }

    /**
     * Sets the next alarm to be fired at given time with given notification config.
     *
     * @param nextID ID of the alarm to be fired in the queue. Overrides the item with the same id.
     * @param trigger Trigger time for the reminder
     * @param conf Notification configuration for the reminder
     */
    @Override
    public void scheduleAlarm(int nextID, long trigger, NotificationConfig conf) {
        // Uses the same arguments as cancelNotification so the two produce matching intents.
        PendingIntent intent = NotificationAlarms.buildReminderIntent(
                nextID,
                conf,
                "show_survey",
                "com.velledex.surveyNotificationAction",
                SurveyNotificationPublisher.class,
                publisherStore,
                this.context);

        logger.warn("Survey Reminder: schedule alarmManager id: {} at: {} notif: {}", nextID, trigger, conf.getTitle());
        NotificationAlarms.scheduleAlarm(
                nextID,
                trigger,
                conf,
                intent,
                SurveyNotificationPublisher.class,
                this.alarmManager,
                this.context
        );
    }

    /**
     * Returns install time of the application.
     *
     * @return first install time, or the current time if it can't be read
     */
    @Override
    public long getInstallTime(){
        // The fallback is the current time, which makes the app look newly installed whenever the
        // lookup fails.
        long firstInstallTime = System.currentTimeMillis();

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageManager = pm.getPackageInfo(context.getPackageName(), 0);

            firstInstallTime = packageManager.firstInstallTime;

        } catch (PackageManager.NameNotFoundException ex){
            logger.error("Failed to trigger reminders from upgrade: {}", ex);
        }

        return firstInstallTime;
    }
}
