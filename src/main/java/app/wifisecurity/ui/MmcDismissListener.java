/*
 * Dialog button handler that only dismisses the dialog it is attached to and writes no preference,
 * so any stored MMC interval stays as it was.
 */
package app.wifisecurity.ui;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings.MmcIntervalPrompt;

public class MmcDismissListener implements DialogInterface.OnClickListener {
	public MmcDismissListener(ValroVoSettings.MmcIntervalPrompt owner) {}

	@Override
	final public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
