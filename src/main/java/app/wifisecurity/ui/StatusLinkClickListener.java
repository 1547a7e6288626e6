/*
 * Click handler that passes the settings screen, its linkHost, the stored text and the fixed
 * colour strings "#000000" and "#FFFFFF" to ValroVoSettings.showLinkPage.
 */
package app.wifisecurity.ui;

import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

/**
 * Shows the given link text page through ValroVoSettings when clicked.
 */
public class StatusLinkClickListener implements View.OnClickListener {

    public final ValroVoSettings settings;
    public final String text;

    public StatusLinkClickListener(ValroVoSettings settings, String text) {
        this.settings = settings;
        this.text = text;
    }

    @Override
    public void onClick(View v) {
        ValroVoSettings.showLinkPage(this.settings, this.settings.linkHost, this.text, "#000000", "#FFFFFF");
    }
}
