/*
 * Click handler for a purchase dialog's confirm button that hands the chosen license and the
 * dialog itself to the settings screen's purchase routine; this handler does not dismiss the
 * dialog.
 */
package app.wifisecurity.ui;

import android.app.AlertDialog;
import android.view.View;

import com.velledex.ProductLicense;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public class PurchaseConfirmClickListener implements View.OnClickListener {
	public final ValroVoSettings settings;
	public final ProductLicense license;
	public final AlertDialog dialog;

	public PurchaseConfirmClickListener(ValroVoSettings settings, ProductLicense license, AlertDialog dialog) {
		this.settings = settings;
		this.license = license;
		this.dialog = dialog;
	}
	
	@Override
	final public void onClick(View v) {
		settings.purchase(license, dialog);
	}
}
