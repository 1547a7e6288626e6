/*
 * Closes the support request screen when the attached view is clicked, by finishing the
 * SendSupportRequestActivity held from construction.
 */
package app.core.ui.settings.listeners;

import android.view.View;

import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;

/**
 * End this activity
 */
public class FinishActivityListener implements View.OnClickListener {
    public final SendSupportRequestActivity activity;

    public FinishActivityListener(SendSupportRequestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
