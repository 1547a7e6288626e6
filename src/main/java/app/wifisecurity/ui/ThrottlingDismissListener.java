/*
 * Dialog button handler that only dismisses the dialog it is attached to and writes no preference,
 * so any stored throttling limit stays as it was.
 */
package app.wifisecurity.ui;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings.ThrottlingPrompt;

public class ThrottlingDismissListener implements DialogInterface.OnClickListener {
	public ThrottlingDismissListener(ValroVoSettings.ThrottlingPrompt owner) {}

	@Override
	final public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
