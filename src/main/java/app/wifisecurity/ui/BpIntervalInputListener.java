/*
 * Parses a whole number typed into the prompt's text field and, when it parses, marks the BP query
 * interval as overridden and stores the number as that interval, both through the owning prompt's
 * settings preferences.
 */
package app.wifisecurity.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings.BpIntervalPrompt;
import com.velledex.utilities.MelvinorPreference;

public class BpIntervalInputListener implements DialogInterface.OnClickListener {
	public final ValroVoSettings.BpIntervalPrompt owner;
	public final EditText input;

	public BpIntervalInputListener(ValroVoSettings.BpIntervalPrompt owner, EditText input) {
		this.owner = owner;
		this.input = input;
	}
	
	@Override
	final public void onClick(DialogInterface dialog, int which) {
		try {
			// Long.parseLong takes an optional sign but no spaces or decimals, so "120" is stored,
			// while "" or "1.5" goes to the catch and neither preference is written.
			Long value = Long.parseLong(input.getText().toString());
			owner.settings.prefs.putBoolean(MelvinorPreference.BP_QUERY_INTERVAL_OVERRIDDEN, true);
			owner.settings.prefs.putLong(MelvinorPreference.BP_QUERY_INTERVAL, value);
		}
		catch (NumberFormatException nfe) {
			ValroVoSettings.LOGGER.error("Invalid value {}", input.getText());
		}
		// Reached on both paths, so bad input closes the prompt with only a log line.
		dialog.dismiss();
	}
}
