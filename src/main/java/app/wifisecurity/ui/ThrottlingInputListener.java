/*
 * Dialog button handler that saves the text typed in the prompt under the THROTTLING_MAX_KBPS
 * preference through the owning prompt's settings, then dismisses the dialog.
 */
package app.wifisecurity.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings.ThrottlingPrompt;
import com.velledex.utilities.MelvinorPreference;

public class ThrottlingInputListener implements DialogInterface.OnClickListener {
	public final ValroVoSettings.ThrottlingPrompt owner;
	public final EditText input;

	public ThrottlingInputListener(ValroVoSettings.ThrottlingPrompt owner, EditText input) {
		this.owner = owner;
		this.input = input;
	}
	
	@Override
	final public void onClick(DialogInterface dialog, int which) {
		// Stored as the raw string with no parsing, so empty or non-numeric text is saved exactly
		// as typed.
		owner.settings.prefs.putString(MelvinorPreference.THROTTLING_MAX_KBPS, input.getText().toString());
		dialog.dismiss();
	}
}
