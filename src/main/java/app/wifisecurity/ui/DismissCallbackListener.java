/*
 * Dialog button handler that reports a negative outcome by passing Boolean.FALSE to the wrapped
 * Callback. It does this for any button and ignores the dialog and button arguments.
 */
package app.wifisecurity.ui;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

import app.preferences.Callback;

public final class DismissCallbackListener implements DialogInterface.OnClickListener {
    public final Callback callback;

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final int code = ValroVoSettings.STATE_CODE;
        this.callback.callback(Boolean.FALSE);
    }

    public DismissCallbackListener (final Callback callback) {
        this.callback = callback;
    }
}
