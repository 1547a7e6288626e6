/*
 * Dismiss handler that clears the settings screen's shared busy flag, so however the dialog
 * closes, the screen stops counting as busy.
 */
package app.wifisecurity.ui;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public class ResetBusyOnDismissListener implements DialogInterface.OnDismissListener {
	public final ValroVoSettings settings;
	public ResetBusyOnDismissListener(ValroVoSettings settings) { this.settings = settings; }
	@Override
	public void onDismiss(DialogInterface dialog) { settings.busy.set(false); }
}
