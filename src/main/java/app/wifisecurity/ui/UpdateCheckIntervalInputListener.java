/*
 * Parses a whole number of minutes from the prompt, stores it as the update-check override, and
 * moves the next software-update check to now plus that interval; text that is not an int is only
 * logged. The dialog is dismissed in both cases.
 */
package app.wifisecurity.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings.UpdateCheckIntervalPrompt;
import com.velledex.utilities.MelvinorPreference;

public class UpdateCheckIntervalInputListener implements DialogInterface.OnClickListener {
	public final ValroVoSettings.UpdateCheckIntervalPrompt owner;
	public final EditText input;

	public UpdateCheckIntervalInputListener(ValroVoSettings.UpdateCheckIntervalPrompt owner, EditText input) {
		this.owner = owner;
		this.input = input;
	}

	@Override
	final public void onClick(DialogInterface dialog, int which) {
		try {
			Integer value = Integer.parseInt(input.getText().toString());
			owner.settings.prefs.putInt(MelvinorPreference.OVERRIDE_UPDATE_CHECK_INTERVAL, value);
			// minutes to milliseconds
			long interval = value * 60L * 1000;
			// The 60L makes the product a long, so 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms
			// without int overflow even for large minute counts.
			owner.settings.prefs.putLong(MelvinorPreference.SOFTWAREUPDATECHECK_TIME, System.currentTimeMillis() + interval);
		}
		catch (NumberFormatException nfe) {
			ValroVoSettings.LOGGER.error("Invalid value {}", input.getText());
		}
		dialog.dismiss();
	}
}
