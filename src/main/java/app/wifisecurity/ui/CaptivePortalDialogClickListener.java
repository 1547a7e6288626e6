/*
 * Click handler that closes the captive-portal dialog held by the settings screen and launches it
 * again, passing whether the active user should be queried as decided from the screen's
 * preferences.
 */
package app.wifisecurity.ui;

import android.os.Process;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;
import com.velledex.common.billing.utilities.smf.SmfUtils;

public class CaptivePortalDialogClickListener implements View.OnClickListener {
	public final ValroVoSettings settings;
	
	public CaptivePortalDialogClickListener(ValroVoSettings settings) {
		this.settings = settings;
	}
	
	@Override
	public void onClick(View view) {
		settings.captivePortalDialog.dismiss();
		ValroVoSettings.LOGGER.debug("onResume - launchCaptivePortalDialog (" + Process.myPid() + ")");
		settings.launchCaptivePortalDialog(SmfUtils.shouldQueryActiveUser(settings.prefs));
	}
	
}
