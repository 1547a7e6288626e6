/*
 * Handles the help menu's support entry: it starts a silent problem report in the background and
 * then opens the support URL given at construction.
 */
package app.core.ui.settings.listeners;

import android.preference.Preference;

import com.velledex.cacheengine.app.misc.HelpActivity;

import app.agent.ProblemReportSender;

/**
 * Support Button Listener. Sends a silent problem report before opening the support URL.
 */
public class SupportSilentListener implements Preference.OnPreferenceClickListener {
    public final HelpActivity activity;
    public final String supportUrl;

    public SupportSilentListener(HelpActivity activity, String aSupportUrl) {
        this.activity = activity;
        this.supportUrl = aSupportUrl;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The report is sent asynchronously, so the support page opens without waiting for it to
        // finish.
        ProblemReportSender.sendReportAsync("Menu Support silent PR",
                activity.prefs, activity.injectedHelper,
                activity.injectedService, null);
        activity.startActivity(activity.buildViewIntent(supportUrl));
        // True consumes the preference click.
        return true;
    }
}
