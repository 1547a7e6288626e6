/*
 * Click handler for a purchase dialog's cancel button: it logs an analytics event naming the
 * license id and the screen's current purchase source, then dismisses the dialog.
 */
package app.wifisecurity.ui;

import android.app.AlertDialog;
import android.view.View;

import com.velledex.ProductLicense;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public class PurchaseCancelButtonListener implements View.OnClickListener {
	public final ValroVoSettings settings;
	public final ProductLicense license;
	public final AlertDialog dialog;

	public PurchaseCancelButtonListener(ValroVoSettings settings, ProductLicense license, AlertDialog dialog) {
		this.settings = settings;
		this.license = license;
		this.dialog = dialog;
	}

	@Override
	final public void onClick(View v) {
		// The label joins id and source with a dash, so license "X" from source "Y" is reported as
		// "purchase of X-Y".
		settings.analytics.trackEvent("ValroVoSettings", "9 - SMF, user cancelled purchase of " + license.getLicenseId() + "-" + settings.purchaseSource, null, -1L);
		dialog.dismiss();
	}
}
