/*
 * Dialog button handler that asks the settings screen to reload its state; it does not dismiss the
 * dialog itself.
 */
package app.wifisecurity.ui;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public class ReloadStateClickListener implements DialogInterface.OnClickListener {
	public final ValroVoSettings settings;

	public ReloadStateClickListener(ValroVoSettings settings) {
		this.settings = settings;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		settings.reloadState();
	}
}
