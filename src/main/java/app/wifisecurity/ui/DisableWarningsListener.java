/*
 * Dialog button handler that turns warnings off. It unchecks the warnings switch, disables
 * warnings in the manager, and only then refreshes the UI, so the refresh sees the manager already
 * updated.
 */
package app.wifisecurity.ui;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public class DisableWarningsListener implements DialogInterface.OnClickListener {
    public final ValroVoSettings settings;

    public DisableWarningsListener (ValroVoSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.settings.warningsSwitch.setChecked(false);
        this.settings.warningsManager.setWarningsEnabled(false);
        this.settings.refreshUi();
    }
}
