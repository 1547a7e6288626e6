/*
 * Dialog button handler that turns protection on by checking the protection switch and enabling
 * the protection manager. Unlike the disable handler, it does not call refreshUi.
 */
package app.wifisecurity.ui;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public class EnableDialogListener implements DialogInterface.OnClickListener {
    public final ValroVoSettings settings;

    public EnableDialogListener (ValroVoSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick (DialogInterface dialog, int which){
        this.settings.protectionSwitch.setChecked(true);
        this.settings.protectionManager.setEnabled(true);
    }
}
