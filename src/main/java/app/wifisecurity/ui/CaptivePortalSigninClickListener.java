/*
 * Click handler that closes the captive-portal dialog and opens a plain HTTP address in a viewing
 * activity; plain HTTP is used because a captive portal can only redirect an unencrypted request
 * to its sign-in page.
 */
package app.wifisecurity.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public class CaptivePortalSigninClickListener implements View.OnClickListener {
	public final ValroVoSettings settings;
	
	public CaptivePortalSigninClickListener(ValroVoSettings settings) {
		this.settings = settings;
	}
	
	@Override
	public void onClick(View view) {
		settings.captivePortalDialog.dismiss();
		ValroVoSettings.LOGGER.warn("launchCaptivePortalSigninDialog");
		// open a page that the captive portal will intercept for sign-in
		settings.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.gstatic.com/generate_204")));
	}
}
