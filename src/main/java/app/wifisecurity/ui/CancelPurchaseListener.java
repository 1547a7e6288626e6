/*
 * Click handler for the cancel button of a purchase confirmation dialog. It records a cancellation
 * analytics event and dismisses that dialog, and it leaves the license untouched.
 */
package app.wifisecurity.ui;

import android.app.AlertDialog;
import android.view.View;

import com.velledex.ProductLicense;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

/**
 * Cancels a new purchase from the confirmation dialogue shown by ValroVoSettings.
 */
public class CancelPurchaseListener implements View.OnClickListener {

    public final ValroVoSettings settings;
    public final ProductLicense license;
    public final AlertDialog dialog;

    public CancelPurchaseListener(ValroVoSettings settings, ProductLicense license, AlertDialog dialog) {
        this.settings = settings;
        this.license = license;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The label joins the license id and the screen's analytics label with a dash, so id L1
        // and label A end the text in "of L1-A".
        this.settings.analytics.trackEvent("ValroVoSettings", "9 - SMF, user cancelled purchase of " + this.license.getLicenseId() + "-" + this.settings.analyticsLabel, null, -1L);
        this.dialog.dismiss();
    }
}
