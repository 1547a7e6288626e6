package app.wifisecurity.ui;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

/**
 * Dialog listener that only dismisses the dialog; the host passed to the constructor is not kept.
 */
public class DismissDialogListener implements DialogInterface.OnClickListener {
 public DismissDialogListener (ValroVoSettings.DismissDialogHost host) {}

    /**
     * @param dialog The dialog that received the click.
     * @param which The button that was clicked (e.g.
     *            { @link DialogInterface#BUTTON1}) or the position
     *            of the item clicked
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
