/*
 * Dialog button handler that closes the settings screen when the VALROVO feature is not licensed
 * according to the stored preferences, and otherwise does nothing.
 */
package app.wifisecurity.ui;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;
import com.velledex.utilities.UIFeature;

import app.util.ChartRenderer;

public class FinishIfNotLicensedListener implements DialogInterface.OnClickListener {
	public final ValroVoSettings settings;

	public FinishIfNotLicensedListener(ValroVoSettings settings) {
		this.settings = settings;
	}
	
	@Override
	final public void onClick(DialogInterface dialog, int which) {
		if (!ChartRenderer.isLicensed(settings.prefs, UIFeature.VALROVO))
			settings.finish();
	}
}
