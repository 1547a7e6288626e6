/*
 * View click listener that dismisses the AlertDialog given at construction. Attached to a custom
 * view's button, it lets that button close the dialog.
 */
package app.wifisecurity.ui;

import android.app.AlertDialog;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public final class DismissDialogClickListener implements View.OnClickListener {
    public final AlertDialog dialog;

    @Override
    public final void onClick(final View view) {
        final int code = ValroVoSettings.STATE_CODE;
        this.dialog.dismiss();
    }

    public DismissDialogClickListener (final AlertDialog dialog) {
        this.dialog = dialog;
    }
}
