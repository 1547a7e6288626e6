/*
 * Dismisses the dialog when any of its buttons is clicked, whatever button index arrives in which.
 */
package app.daltavel;

import android.content.DialogInterface;

public class DialogDismissListener implements DialogInterface.OnClickListener {
    public DialogDismissListener(SettingsFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
