package app.core.ui.settings.listeners;

import android.content.Intent;
import android.preference.Preference;

import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;

/**
 * OnClick for Help menu to unsubscribe
 */
public class UnsubscribeMenuListener implements Preference.OnPreferenceClickListener {
    public final HelpActivity activity;

    public UnsubscribeMenuListener(HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Same screen as subscribe, differing only in the "unsubscribe" action string.
        Intent subIntent =
                SubscriptionsActivity.createIntent(
                        activity.getApplicationContext(), "unsubscribe", true);
        // Uses the same request code 113 as the subscribe and resubscribe listeners.
        activity.startActivityForResult(subIntent, 113);

        return true;
    }
}
