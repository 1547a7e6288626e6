/*
 * Reacts to the enable switch by saving its new state in preferences and updating the toggle's
 * label from the config. When the config asks for it, it also sends a problem report as the switch
 * is turned off.
 */
package app.welviza.ui;

import android.widget.CompoundButton;

import com.velledex.common.config.ToggleEnabledUIConfig;
import com.velledex.utilities.MelvinorPreference;

import app.preferences.SurveyManager;
import app.agent.ProblemReportSender;

public class ToggleCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final HomePresenter host;

    public final ToggleEnabledUIConfig config;

    public ToggleCheckedListener(HomePresenter host, ToggleEnabledUIConfig config) {
        this.host = host;
        this.config = config;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The preference is written first, so the stored state already matches when the view is
        // refreshed.
        host.preferences.putBoolean(MelvinorPreference.ENABLED, isChecked);
        // The same listener is handed back to the view along with the on or off label.
        host.view.setToggleEnabled(isChecked, isChecked ? config.getLabelOn() : config.getLabelOff(), this);
        // Reports only when the switch goes off and the config flag is set. Turning the switch on
        // never sends a report.
        if(config.isSendPROnDisable() && !isChecked) {
            SurveyManager trialManager = host.surveyManager;
            SurveyManager.logger.warn("Trial: sendPR with desc: {}", "Trial: User disabled");
            ProblemReportSender.sendReportAsync("Trial: User disabled", trialManager.prefs, trialManager.surveyService,
                    trialManager.trialConfigSource, null);
        }
    }
}
