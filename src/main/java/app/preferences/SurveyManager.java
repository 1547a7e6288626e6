/*
 * Decides which trial phase is current, which phase's survey to offer, and which survey reminder
 * to schedule. Phases come from the trial section of the global configuration, which is read again
 * on every call, and getPhases gives null when the trial is disabled, so each phase-based method
 * then returns null or does nothing. A survey counts as completed when its URL is empty or its
 * phase name is in the completed-surveys string set preference. refresh and
 * scheduleInstallReminders both end in scheduleSurveyReminders, which hands one survey to the
 * SurveyScheduler.
 */
package app.preferences;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.common.config.trial.TrialConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.agent.ReportFileProvider;
import app.entity.StorageService;

import org.slf4j.Logger;

public class SurveyManager {

    /**
     * Shared across instances and set by the first constructor call; later instances reuse it.
     */
    public static Logger logger;

    public final StorageService surveyService;
    /**
     * Not final, unlike the other collaborators, so it can be replaced after construction;
     * isSurveyCompleted reads whatever it holds.
     */
    public PreferenceService prefs = null;
    public final SurveyScheduler scheduler;
    public final ReportFileProvider trialConfigSource;


    public SurveyManager(PreferenceService prefs, SurveyScheduler scheduler, StorageService surveyService,
                         ReportFileProvider trialConfigSource) {
        if (logger == null) {
            logger = MoboLogger.INSTANCE.getLogger(SurveyManager.class.getSimpleName());
        }
        this.prefs = prefs;
        this.scheduler = scheduler;
        this.surveyService = surveyService;
        this.trialConfigSource = trialConfigSource;
    }

    public TrialPhaseConfig getCurrentPhase() {
        TrialPhaseConfig line = null;

        TrialPhaseConfig[] phases = getPhases();
        if (phases != null) {
            long now = System.currentTimeMillis();
            for (TrialPhaseConfig trialPhaseLine : phases) {
                // Keeps the phase with the latest start strictly before now: starts 100, 200 and
                // 300 at now 250 give the 200 phase; on ties the earlier array entry wins, and
                // with no started phase the result is null.
                if (now > trialPhaseLine.getStartAtMillis()) {
                    if (line == null || trialPhaseLine.getStartAtMillis() > line.getStartAtMillis()) {
                        line = trialPhaseLine;
                    }
                }
            }
        }
        return line;
    }

    public final TrialPhaseConfig[] getPhases() {
        TrialPhaseConfig[] result = null;
        // result is always null here, so a disabled trial gives null rather than an empty array,
        // and callers check for null.
        return (isTrialEnabled() == false) ? result : getTrialConfig().getPhases();
    }

    public TrialPhaseConfig getSurveyPhase(boolean isSurvey) {
        logger.warn("Survey: getSurvey request with showSurvey: {}", isSurvey);

        TrialPhaseConfig line = null;

        TrialPhaseConfig[] phases = getPhases();
        if (phases != null) {
            long now = System.currentTimeMillis();
            for (TrialPhaseConfig trialPhaseLine : phases) {
                // Unlike getCurrentPhase, this keeps the earliest start among started, uncompleted
                // phases with a non-empty survey URL; each phase needs a survey with a non-null
                // URL, or this throws NullPointerException.
                if (trialPhaseLine.getSurvey().getUrl().isEmpty() == false && now > trialPhaseLine.getStartAtMillis() && isSurveyCompleted(trialPhaseLine) == false && (line == null || trialPhaseLine.getStartAtMillis() < line.getStartAtMillis())) {
                    // Notification-driven surveys are offered only when isSurvey is true: with
                    // open phases starting at 100 (notification-driven) and 200, a false flag
                    // returns the 200 phase.
                    if (trialPhaseLine.getSurvey().getReminder().isNotificationDriven() && isSurvey == false) {
                        continue;
                    }
                    logger.warn("Survey: getSurvey request returning: {}", trialPhaseLine);
                    line = trialPhaseLine;
                }
            }
        }
        return line;
    }

    /** Brings the survey reminders in line with the current config and completed surveys. */
    public void refresh() {
        scheduleSurveyReminders();
    }

    public TrialConfig getTrialConfig() {
        // Not cached here: each call asks the global configuration instance again.
        TrialConfig trial = MoboConfigInstance.get().getGlobal().getTrial();
        return trial;
    }

    public boolean isSurveyCompleted(TrialPhaseConfig line) {
        // A null phase or an empty URL counts as completed, so phases without a survey are never
        // offered or reminded about; completion is keyed by phase name, so phases with the same
        // name share it.
        if (line == null || line.getSurvey().getUrl().isEmpty()) {
            return true;
        }
        return prefs.getStringSet(MelvinorPreference.SURVEY_COMPLETED).contains(line.getName());
    }

    public boolean isTrialExpired() {
        boolean isTrialEnabled = isTrialEnabled();
        long nextTrialCutoff = getTrialConfig().getEndAtMillis();
        long now = System.currentTimeMillis();
        // An end time of 0 means no cutoff; otherwise the trial expires only if it is enabled and
        // now is strictly after the end.
        boolean result = isTrialEnabled && nextTrialCutoff != 0l && now > nextTrialCutoff;

        return result;
    }

    public boolean isTrialEnabled() {
        return getTrialConfig().isEnabled();
    }

    public final void scheduleSurveyReminders() {
        TrialPhaseConfig[] phases = getPhases();
        // With the trial disabled, nothing is scheduled or logged.
        if (phases != null) {
            TrialPhaseConfig earliestUnsatisfiedPhaseMinDelay = null;

            for (TrialPhaseConfig phase : phases) {
                if (isSurveyCompleted(phase)) {
                    continue;
                }
                ReminderConfig reminder = phase.getSurvey().getReminder();
                if (reminder == null || reminder.isEnabled() == false) {
                    continue;
                }
                // Among uncompleted phases with an enabled reminder, keeps the earliest start, and
                // the first in array order on ties; the start need not have passed, and only this
                // one survey is scheduled.
                if (earliestUnsatisfiedPhaseMinDelay == null || earliestUnsatisfiedPhaseMinDelay.getStartAtMillis() > phase.getStartAtMillis()) {
                    earliestUnsatisfiedPhaseMinDelay = phase;
                }
            }

            if (earliestUnsatisfiedPhaseMinDelay != null) {
                logger.warn(new StringBuilder("will attempt to schedule survey reminders for phase=").append(
                        earliestUnsatisfiedPhaseMinDelay.getName()).toString());
                scheduler.scheduleSurvey(earliestUnsatisfiedPhaseMinDelay.getSurvey());
            } else {
                logger.warn("no survey reminders to schedule.");
            }
        }
    }

    public void scheduleInstallReminders() {
        TrialPhaseConfig[] phases = getPhases();
        if (phases != null) {

            boolean reminderPresentDueToInstall = false;
            boolean hasUnsatisfiedInstallSurvey = false;
            String surveyUrl = "";
            for (TrialPhaseConfig phase : phases) {
                // Finds the first uncompleted phase whose survey has a positive install delay;
                // surveyUrl is used only for the log line.
                if (isSurveyCompleted(phase) == false && phase.getSurvey() != null && phase.getSurvey().getDelayFromInstall() > 0) {
                    hasUnsatisfiedInstallSurvey = true;
                    surveyUrl = phase.getSurvey().getUrl();
                    break;
                }
            }

            if (hasUnsatisfiedInstallSurvey) {
                logger.warn("Survey: has install/upgrade reminder for survey: {}", surveyUrl);
            }

            // Only look for an already scheduled reminder when no install survey is pending
            if (hasUnsatisfiedInstallSurvey == false) {
                for (TrialPhaseConfig phase : phases) {
                    // Reached only when no install survey is pending; records whether any
                    // install-delayed phase still has its reminder scheduled.
                    if (phase.getSurvey().getDelayFromInstall() > 0 && scheduler.isReminderScheduled(phase.getSurvey().getReminder())) {
                        reminderPresentDueToInstall = true;
                        logger.warn("Survey: reminder already set for:  {}", phase.getSurvey().getReminder().getIdentifier());
                        break;
                    }
                }

                if (reminderPresentDueToInstall) {
                    logger.warn("Survey: install/upgrade reminder already set: {}", "");
                }
            }

            if (hasUnsatisfiedInstallSurvey || reminderPresentDueToInstall) {

                for (TrialPhaseConfig phase : phases) {
                    // Either case schedules the first phase in array order with a positive install
                    // delay, whether or not its survey is completed, so it can differ from the
                    // phase found above.
                    if (phase.getSurvey() != null && phase.getSurvey().getDelayFromInstall() > 0) {
                        scheduler.scheduleSurveyFor(phase);
                        break;
                    }
                }
            }
            // Runs whenever the trial is enabled, after any install scheduling, so the regular
            // survey reminder is also brought up to date.
            scheduleSurveyReminders();
        }
    }
}
