/*
 * Dismiss handler that sets the settings screen's pending field back to false whenever the dialog
 * closes, whether by a button or by cancel.
 */
package app.wifisecurity.ui;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public class ResetPendingOnDismissListener implements DialogInterface.OnDismissListener {
	public final ValroVoSettings settings;
	public ResetPendingOnDismissListener(ValroVoSettings settings) { this.settings = settings; }
	@Override
	public void onDismiss(DialogInterface dialog) { settings.pending = false; }
}
