/*
 * Reminder scheduling operations. SurveyManager calls scheduleSurvey for its chosen phase's
 * survey, scheduleSurveyFor for install-delayed phases, and isReminderScheduled to detect install
 * reminders already set.
 */
package app.preferences;

import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.common.config.trial.SurveyConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;

public interface SurveyScheduler {

    void cancelReminders();

    boolean hasPendingReminder(SurveyConfig survey);

    boolean isReminderScheduled(ReminderConfig reminder);

    void scheduleSurvey(SurveyConfig survey);

    void scheduleSurveyFor(TrialPhaseConfig phase);
}
