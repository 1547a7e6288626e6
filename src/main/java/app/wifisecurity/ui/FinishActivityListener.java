/*
 * Dialog button handler that finishes the settings activity on any button press, ignoring both the
 * dialog and the button arguments.
 */
package app.wifisecurity.ui;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public class FinishActivityListener implements DialogInterface.OnClickListener {
    public final ValroVoSettings settings;

    public FinishActivityListener (ValroVoSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        this.settings.finish();
    }
}
