/*
 * Forwards a click on the subscribe popup's primary button to subscribePremium on the
 * ActionCallbacks given at construction.
 */
package app.core.ui.settings.listeners;

import android.view.View;

/**
 Subscribe button at the subscribe popup
 */
public class ActionClickListener implements View.OnClickListener {
    public final ActionCallbacks callbacks;

    public ActionClickListener(ActionCallbacks actionCallbacks) {
        this.callbacks = actionCallbacks;
    }

    @Override
    public void onClick(View v) {
        this.callbacks.subscribePremium();
    }
}
