/*
 * Routes cancellation of the subscribe popup, such as a back press or outside touch, to
 * cancelSubscription on the supplied callbacks, the same call the secondary button makes.
 */
package app.core.ui.settings.listeners;

import android.content.DialogInterface;

/**
 * OnCancel listener at the subscribe popup
 */
public class CancelListener implements DialogInterface.OnCancelListener {
    public final ActionCallbacks callbacks;

    public CancelListener(ActionCallbacks actionCallbacks) {
        this.callbacks = actionCallbacks;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.callbacks.cancelSubscription();
    }
}
