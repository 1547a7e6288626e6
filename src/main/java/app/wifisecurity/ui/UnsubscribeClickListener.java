package app.wifisecurity.ui;

import android.app.AlertDialog;
import android.view.View;

import com.velledex.ProductLicense;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

/**
 * Performs unsubscribe from the active license when the user selects yes in the confirmation
 * dialogue shown by ValroVoSettings.
 */
public class UnsubscribeClickListener implements View.OnClickListener {

    public final ValroVoSettings settings;
    public final ProductLicense license;
    public final AlertDialog dialog;

    public UnsubscribeClickListener(ValroVoSettings settings, ProductLicense license, AlertDialog dialog) {
        this.settings = settings;
        this.license = license;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // don't run two unsubscribes at a time
        if (!settings.unsubscribeInProgress) {
            ValroVoSettings.logger.warn("unsubscribe button clicked by user for license {}", license);
            settings.unsubscribeInProgress = true;
            settings.analytics.trackEvent("ValroVoSettings", "3.5 - SWF Screen, clicked unsubscribe " + this.license.getLicenseId() + "-" + this.settings.analyticsLabel, null, -1L);
            // Created through the outer instance, because the deleter is an inner class of
            // ValroVoSettings.
            ValroVoSettings.ProductLicenseDeleter deleter = settings.new ProductLicenseDeleter(this.license, 2);
            deleter.execute(new Void[0]);
            // Dismissed only when an unsubscribe starts; a repeat click while one runs leaves the
            // dialog open.
            dialog.dismiss();
        }
    }
}
