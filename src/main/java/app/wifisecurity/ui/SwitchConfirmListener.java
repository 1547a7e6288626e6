/*
 * Confirm handler for a switch-guarded dialog. It turns the given switch on and then reports true
 * to the callback. The switch, its checked-change listener and the callback are all fixed at
 * construction.
 */
package app.wifisecurity.ui;

import android.content.DialogInterface;
import android.widget.CompoundButton;


import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

import app.preferences.Callback;

public final class SwitchConfirmListener implements DialogInterface.OnClickListener {
    public final CompoundButton switchView;
    public final CompoundButton.OnCheckedChangeListener listener;
    public final Callback callback;

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final CompoundButton switchView = this.switchView;
        final CompoundButton.OnCheckedChangeListener listener = this.listener;
        final Callback callback = this.callback;
        final int code = ValroVoSettings.STATE_CODE;
        // turn the switch on without notifying its listener
        switchView.setOnCheckedChangeListener(null);
        // Detaching first means this programmatic change does not reach the original listener.
        switchView.setChecked(true);
        // Restoring the listener right away means later user toggles still reach it.
        switchView.setOnCheckedChangeListener(listener);
        // The callback runs only after the switch is already on, and receives an autoboxed
        // Boolean.TRUE.
        callback.callback(true);
    }

    public SwitchConfirmListener (final CompoundButton switchWidget, final CompoundButton.OnCheckedChangeListener checkedChange, final Callback confirm) {
        this.switchView = switchWidget;
        this.listener = checkedChange;
        this.callback = confirm;
    }
}
