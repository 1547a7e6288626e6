package app.wifisecurity.ui;

import android.app.Dialog;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.DoNotWarnListActivity;

/**
 * Dismisses the given dialog when clicked.
 */
public class DismissDialogListener2 implements View.OnClickListener {
    public final Dialog dialog;

    /**
     * The activity argument is ignored; only the dialog is kept.
     */
    public DismissDialogListener2(DoNotWarnListActivity activity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
    }
}
