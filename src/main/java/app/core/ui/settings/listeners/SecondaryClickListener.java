/*
 * Sends a click on the subscribe popup's secondary button to cancelSubscription, the same callback
 * the popup's cancel listener uses.
 */
package app.core.ui.settings.listeners;

import android.view.View;

/**
 * Secondary button at the subscribe popup
 */
public class SecondaryClickListener implements View.OnClickListener {
    public final ActionCallbacks callbacks;

    public SecondaryClickListener(ActionCallbacks actionCallbacks) {
        this.callbacks = actionCallbacks;
    }

    @Override
    public void onClick(View v) {
        this.callbacks.cancelSubscription();
    }
}
