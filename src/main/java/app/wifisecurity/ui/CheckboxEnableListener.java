/*
 * Dialog button handler that puts the settings screen's warnings switch back to checked, whichever
 * button was pressed. It makes no other call itself.
 */
package app.wifisecurity.ui;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public class CheckboxEnableListener implements DialogInterface.OnClickListener {
    public final ValroVoSettings settings;

    public CheckboxEnableListener (ValroVoSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick (DialogInterface dialog, int which){
        this.settings.warningsSwitch.setChecked(true);
    }
}
