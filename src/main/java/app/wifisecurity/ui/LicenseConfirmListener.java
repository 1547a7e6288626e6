/*
 * Confirm button handler that passes its license and dialog to ValroVoSettings.onLicenseConfirmed.
 * It does no dismissal or analytics itself, so what happens to the dialog depends on that call.
 */
package app.wifisecurity.ui;

import android.app.AlertDialog;
import android.view.View;

import com.velledex.ProductLicense;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

/**
 * Hands the license and its dialogue to ValroVoSettings when the user confirms.
 */
public class LicenseConfirmListener implements View.OnClickListener {

    public final ValroVoSettings settings;
    public final ProductLicense license;
    public final AlertDialog dialog;

    public LicenseConfirmListener(ValroVoSettings settings, ProductLicense license, AlertDialog dialog) {
        this.settings = settings;
        this.license = license;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.settings.onLicenseConfirmed(license, this.dialog);
    }
}
