package app.core.ui.settings.license;

import com.velledex.cacheengine.app.license.ThirdPartyLicenseDisplayActivity;

/**
 * Dismisses the license display activity's progress dialog on behalf of its loading task.
 */
public class LicenseDisplayRunnable implements Runnable {
    public final ThirdPartyLicenseDisplayActivity.LicenseLoadTask displayActivity;

    public LicenseDisplayRunnable(ThirdPartyLicenseDisplayActivity.LicenseLoadTask activity) {
        this.displayActivity = activity;
    }

    @Override
    public void run() {
        // Runs the dismissal through the task's owning activity, so it must be posted to the UI
        // thread that owns the dialog.
        displayActivity.activity.dismissProgressDialog();
    }
}
