/*
 * Schedules repeating survey reminders and tells whether one of them falls due today, using two
 * preference string sets. Reminder entries have the form reminderId:notificationId, and
 * notification entries have the form notificationId:time. Scheduling goes through the inherited
 * scheduleRepeating under the inherited lock, starting either at offset zero or at an offset
 * derived from the install time that a subclass supplies. hasPendingReminder joins the two sets
 * through the notification ids and compares calendar days. onScheduleComplete empties both sets,
 * and the override flag is read by isOverriding and set to false by onOverrideStart.
 */
package app.reminders;

import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.common.config.trial.SurveyConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.common.datausage.Utils;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.ReminderScheduler;
import app.preferences.PreferenceService;
import app.preferences.StringUtils;
import app.preferences.SurveyScheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

import static com.velledex.utilities.MelvinorPreference.OVERRIDE_SURVEY_REMINDER_SCHEDULES;
import static com.velledex.utilities.MelvinorPreference.SCHEDULED_SURVEY_REMINDERS_ID;
import static com.velledex.utilities.MelvinorPreference.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID;

@Deprecated
public abstract class SurveyReminderScheduler extends ReminderScheduler implements SurveyScheduler {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(SurveyReminderScheduler.class
            .getName());

    public abstract long getInstallTime();

    public SurveyReminderScheduler(PreferenceService preferences) {
        super(preferences);
    }

    @Override
    public void scheduleSurvey(SurveyConfig surveyConfig) {
        // Holding the inherited lock makes this method and scheduleSurveyFor run one at a time on
        // the same object.
        synchronized (lock) {

            scheduleRepeating(200,
                    surveyConfig.getRepeat(), SCHEDULED_SURVEY_REMINDERS_ID,
                    SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID,
                    surveyConfig.getReminder(), 0L);
        }
    }

    @Override
    public void scheduleSurveyFor(TrialPhaseConfig phaseConfig) {
        synchronized (lock) {

            SurveyConfig surveyConfig = phaseConfig.getSurvey();

            ReminderConfig reminderConfig = surveyConfig.getReminder();

            // scheduleSurvey passes 0 here, but this method derives the start offset from the
            // install time the subclass returns.
            long offset = surveyConfig.getInstallOffset(getInstallTime());

            logger.warn("Survey: detected offset for install/upgrade to start at: {}", offset);

            scheduleRepeating(200,
                    surveyConfig.getRepeat(), SCHEDULED_SURVEY_REMINDERS_ID,
                    SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID, reminderConfig, offset);
        }
    }

    @Override
    public boolean isReminderScheduled(ReminderConfig reminderConfig) {
        return hasReminders(SCHEDULED_SURVEY_REMINDERS_ID, reminderConfig);
    }

    @Override
    public boolean hasPendingReminder(SurveyConfig surveyConfig) {
        // A survey with no delay from install always counts as pending, and the stored entries are
        // not read.
        if (surveyConfig.getDelayFromInstall() == 0)
            return true;

        Set<String> notifications = preferences.getStringSet(SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID);
        Set<String> reminders = preferences.getStringSet(SCHEDULED_SURVEY_REMINDERS_ID);

        List<String> ids = new ArrayList<>();

        String reminderID = surveyConfig.getReminder().getIdentifier();

        // First pass: collect the notification ids of entries whose reminder id matches this
        // survey's. For reminderID r1, the entry r1:205 adds 205 and the entry q7:206 is skipped.
        // An entry whose split throws IllegalStateException is logged and skipped.
        for (String s : reminders) {
            try {
                if (StringUtils.splitPair(s, ":")[0].equals(reminderID)) {
                    ids.add(StringUtils.splitPair(s, ":")[1]);

                    logger.debug("Notification : adding {} to notification list", StringUtils.splitPair(s, ":")[1]);
                }
            } catch (IllegalStateException e) {
                logger.debug("failed to parse reminder: {}", e);
            }
        }

        // The current time is truncated to the start of the day, so only the calendar day is
        // compared and not the time of day.
        long currentTime = Utils.startOfDayMillis(System.currentTimeMillis());

        // The pattern includes literal double quotes, so logged timestamps appear quoted. The
        // formatter and the date object are used only for logging.
        SimpleDateFormat formatter = new SimpleDateFormat("\"yyyy-MM-dd HH:mm:ss Z\"");
        Date date = new Date();
        date.setTime(System.currentTimeMillis());
        logger.warn("Notification: current time: {}", formatter.format(date));
        date.setTime(currentTime);
        logger.warn("Notification: current normalized time: {}", formatter.format(date));

        // Second pass: with ids [205], the entry 205:T counts as pending when T has the same
        // start-of-day as now. A notification at any hour today returns true, while one from
        // yesterday does not.
        for (String s :
                notifications) {
            try {
                if (ids.contains(StringUtils.splitPair(s, ":")[0])) {
                    long time = Long.valueOf(StringUtils.splitPair(s, ":")[1]);

                    date.setTime(time);
                    logger.warn("Notification: notificationTime time: {}", formatter.format(date));

                    date.setTime(Utils.startOfDayMillis(time));

                    logger.warn("Notification: notificationTime normalized time: {}", formatter.format(date));

                    if (Utils.startOfDayMillis(time) == currentTime) {
                        logger.warn("Notification: in alertWindow");
                        // reminder pending
                        return true;
                    }
                }
            } catch (IllegalStateException e) {
                logger.debug("Failed to parse notification: {}", e);
            }
        }

        return false;
    }

    @Override
    public void onOverrideStart() {
        preferences.putBoolean(OVERRIDE_SURVEY_REMINDER_SCHEDULES, false);
    }

    @Override
    public boolean isOverriding() {
        return preferences.getBoolean(OVERRIDE_SURVEY_REMINDER_SCHEDULES);
    }

    @Override
    public void onScheduleComplete() {
        logger.warn("Notification: clearSchedule");
        preferences.putStringSet(SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID,
                new HashSet<String>());
        preferences.putStringSet(SCHEDULED_SURVEY_REMINDERS_ID, new HashSet<String>());
    }
}
