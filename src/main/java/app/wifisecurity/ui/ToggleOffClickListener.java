/*
 * Click listener that passes option 0 to settings.onOptionClicked; the matching "on" listener
 * passes 1.
 */
package app.wifisecurity.ui;

import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public final class ToggleOffClickListener implements View.OnClickListener {
    public final ValroVoSettings settings;

    @Override
    public final void onClick(final View v) {
        this.settings.onOptionClicked(0);
    }

    public ToggleOffClickListener (final ValroVoSettings settings) {
        this.settings = settings;
    }
}
