/*
 * Dialog button handler that turns protection off. It unchecks the protection switch, refreshes
 * the UI, then disables the protection manager, so the refresh runs before the manager changes.
 */
package app.wifisecurity.ui;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public class DisableDialogListener implements DialogInterface.OnClickListener {
    public final ValroVoSettings settings;

    public DisableDialogListener (ValroVoSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick (DialogInterface dialog, int which){
        this.settings.protectionSwitch.setChecked(false);
        this.settings.refreshUi();
        this.settings.protectionManager.setEnabled(false);
    }
}
