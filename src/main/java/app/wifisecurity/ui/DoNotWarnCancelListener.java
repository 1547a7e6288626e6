/*
 * Click handler for a dialog's cancel button that only dismisses the dialog and leaves the Do Not
 * Warn list unchanged.
 */
package app.wifisecurity.ui;

import android.app.Dialog;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.DoNotWarnListActivity;

/**
 * Dismisses the given dialog when clicked.
 */
public class DoNotWarnCancelListener implements View.OnClickListener {
    public final Dialog dialog;

    public DoNotWarnCancelListener(DoNotWarnListActivity activity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
    }
}
