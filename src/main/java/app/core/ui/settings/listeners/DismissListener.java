/*
 * Reports every dismissal of the subscribe popup, whether by button, cancel or code, to
 * onDismissed on the supplied callbacks.
 */
package app.core.ui.settings.listeners;

import android.content.DialogInterface;

/**
 * OnDismiss listener at the subscribe popup
 */
public class DismissListener implements DialogInterface.OnDismissListener {
    public final ActionCallbacks callbacks;

    public DismissListener(ActionCallbacks actionCallbacks) {
        this.callbacks = actionCallbacks;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.callbacks.onDismissed();
    }
}
