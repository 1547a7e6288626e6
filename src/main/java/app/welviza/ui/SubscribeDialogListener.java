/*
 * Handles the premium dialog's actions: subscribing closes the dialog and then opens the
 * subscriptions screen for a result, while cancelling only closes it.
 */
package app.welviza.ui;

import android.content.Intent;

import com.velledex.cacheengine.app.misc.SubscriptionsActivity;

import app.core.ui.settings.listeners.ActionCallbacks;

/** Callbacks for subscribe/cancel actions in the premium dialogs. */
public class SubscribeDialogListener implements ActionCallbacks {

    public final WelviZaView view;

    public SubscribeDialogListener(WelviZaView view) {
        this.view = view;
    }

    @Override
    public void subscribePremium() {
        // view.dialog must already be assigned, or both actions fail here.
        view.dialog.dismiss();
        Intent intent = SubscriptionsActivity.createIntent(view.getContext(), "subscribe", true);
        // The outcome comes back to the activity's onActivityResult tagged with request code 113.
        view.activity.startActivityForResult(intent, 113);
    }

    @Override
    public void cancelSubscription() {
        view.dialog.dismiss();
    }

    @Override
    public void onDismissed() {
        // no-op
    }
}
