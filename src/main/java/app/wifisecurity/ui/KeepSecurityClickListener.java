/*
 * Handler for the button that keeps the subscription. It logs a keep-security analytics event
 * labelled with the license id and the screen's analytics label, joined by a dash, then dismisses
 * the confirmation dialog without changing the license.
 */
package app.wifisecurity.ui;

import android.app.AlertDialog;
import android.view.View;

import com.velledex.ProductLicense;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

/**
 * Remains on SWF settings page when user indicates they don't want to unsubscribe.
 */
public class KeepSecurityClickListener implements View.OnClickListener {

    public final ValroVoSettings settings;
    public final ProductLicense license;
    public final AlertDialog dialog;

    public KeepSecurityClickListener(ValroVoSettings settings, ProductLicense license, AlertDialog dialog) {
        this.settings = settings;
        this.license = license;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.settings.analytics.trackEvent("ValroVoSettings", "3.25 - SWF Screen, Keep security " + this.license.getLicenseId() + "-" + this.settings.analyticsLabel, null, -1L);
        this.dialog.dismiss();
    }
}
