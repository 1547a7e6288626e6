package app.wifisecurity.ui;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

/**
 * Dialog listener that dismisses the dialog and then runs a DialogChoiceWithValueTask with the
 * pressed button and a long value fixed when the listener was made.
 */
public class LongArgDialogListener implements DialogInterface.OnClickListener {
    public final ValroVoSettings settings;
    public final long value;

    public LongArgDialogListener (ValroVoSettings settings, long value) {
        this.settings = settings;
        this.value = value;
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
        this.settings.new DialogChoiceWithValueTask(which, this.value).execute();
    }
}
