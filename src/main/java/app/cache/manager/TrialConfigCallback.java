/*
 * Reacts to a global config update. It rechecks the bonding policy, logs the trial phase counts of
 * the passed config and of the current global instance, and asks the trial manager to schedule
 * survey reminders.
 */
package app.cache.manager;

import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.trial.TrialPhaseConfig;

import app.preferences.Callback;
import app.preferences.SurveyManager;

public class TrialConfigCallback implements Callback {
    public final BaseClientController service;

    public TrialConfigCallback(BaseClientController service) {
        this.service = service;
    }

    @Override
    public void callback(Object arg) {
        // arg must be a MoboConfig. A null argument or any other type fails before the steps
        // below.
        final MoboConfig newConfig = (MoboConfig) arg;
        service.lifecycle.validateBondingPolicy();
        SurveyManager trial = service.trialManager;
        SurveyManager.logger.warn("Trial: config update detected");
        TrialPhaseConfig[] previousPhases = newConfig.getGlobal().getTrial().getPhases();
        TrialPhaseConfig[] currentPhases = MoboConfigInstance.get().getGlobal().getTrial().getPhases();
        SurveyManager.logger.warn("Trial: previous trial phase count: {} current: {}", previousPhases.length, currentPhases.length);
        trial.scheduleSurveyReminders();
    }
}
