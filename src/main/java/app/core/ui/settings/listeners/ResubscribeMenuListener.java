/*
 * Opens the subscriptions screen in subscribe mode from the help menu's resubscribe entry; the
 * intent and request code are the same as the subscribe entry's, so both results return to
 * HelpActivity tagged 113.
 */
package app.core.ui.settings.listeners;

import android.content.Intent;
import android.preference.Preference;

import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;

/**
 * OnClick for 'Resubscribe' menu
 */
public class ResubscribeMenuListener implements Preference.OnPreferenceClickListener {
    public final HelpActivity activity;

    public ResubscribeMenuListener(HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent resubIntent =
                SubscriptionsActivity.createIntent(
                        activity.getApplicationContext(),
                        "subscribe",
                        true);
        // Started for a result, so HelpActivity hears back with request code 113 when the
        // subscriptions screen closes.
        activity.startActivityForResult(
                resubIntent, 113);

        // True consumes the preference click.
        return true;
    }
}
