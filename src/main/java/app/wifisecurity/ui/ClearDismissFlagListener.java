package app.wifisecurity.ui;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

/**
 * Clears the dialog-showing flag of ValroVoSettings when the dialog is dismissed.
 */
public class ClearDismissFlagListener implements DialogInterface.OnDismissListener {

    public final ValroVoSettings settings;

    public ClearDismissFlagListener(ValroVoSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // Cleared on every dismiss, whatever closed the dialog.
        this.settings.dialogShowing = false;
    }
}
