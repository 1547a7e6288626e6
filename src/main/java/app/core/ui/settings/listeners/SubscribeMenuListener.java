/*
 * Opens the subscriptions screen in subscribe mode from the help menu, using the same intent
 * arguments and request code as the resubscribe entry, so HelpActivity cannot tell the two apart
 * by request code.
 */
package app.core.ui.settings.listeners;

import android.content.Intent;
import android.preference.Preference;

import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;

/**
 * OnClick for Help menu to subscribe
 */
public class SubscribeMenuListener implements Preference.OnPreferenceClickListener {
    public final HelpActivity activity;

    public SubscribeMenuListener(HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent subIntent =
                SubscriptionsActivity.createIntent(
                        activity.getApplicationContext(),
                        "subscribe",
                        true);
        // Started for a result with request code 113, so HelpActivity receives the outcome when
        // the subscriptions screen finishes.
        activity.startActivityForResult(subIntent,
                113);

        // True consumes the preference click.
        return true;
    }
}
