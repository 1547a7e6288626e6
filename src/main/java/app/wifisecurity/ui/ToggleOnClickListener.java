/*
 * Click listener that passes option 1 to settings.onOptionClicked; the matching "off" listener
 * passes 0.
 */
package app.wifisecurity.ui;

import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public final class ToggleOnClickListener implements View.OnClickListener {
    public final ValroVoSettings settings;

    @Override
    public final void onClick(final View v) {
        this.settings.onOptionClicked(1);
    }

    public ToggleOnClickListener (final ValroVoSettings settings) {
        this.settings = settings;
    }
}
