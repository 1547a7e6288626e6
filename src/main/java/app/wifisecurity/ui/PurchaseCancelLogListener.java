/*
 * Cancel handler that logs the same cancelled-purchase event as the cancel button, for when the
 * dialog is cancelled another way, such as by the back key. It does not dismiss, since a cancelled
 * dialog is already being dismissed.
 */
package app.wifisecurity.ui;

import android.content.DialogInterface;

import com.velledex.ProductLicense;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public class PurchaseCancelLogListener implements DialogInterface.OnCancelListener {
	public final ValroVoSettings settings;
	public final ProductLicense license;

	public PurchaseCancelLogListener(ValroVoSettings settings, ProductLicense license) {
		this.settings = settings;
		this.license = license;
	}

	@Override
	final public void onCancel(DialogInterface dialog) {
		settings.analytics.trackEvent("ValroVoSettings", "9 - SMF, user cancelled purchase of " + license.getLicenseId() + "-" + settings.purchaseSource, null, -1L);
	}
}
