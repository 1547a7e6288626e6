package app.wifisecurity.ui;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

/**
 * Dialog listener that dismisses the dialog and then runs a DialogChoiceTask with the button that
 * was pressed.
 */
public class RetryDialogListener implements DialogInterface.OnClickListener {
    public final ValroVoSettings settings;

    public RetryDialogListener (ValroVoSettings settings) {
        this.settings = settings;
    }

    /**
     * @param dialog The dialog that received the click.
     * @param which The button that was clicked (e.g.
     *            { @link DialogInterface#BUTTON1}) or the position
     *            of the item clicked
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The task gets which as given, so it can tell the buttons or items apart.
        this.settings.new DialogChoiceTask(which).execute();
    }
}
