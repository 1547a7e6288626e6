/*
 * Clickable span for the secure tooltip text. Each tap sends a fixed analytics event and then
 * opens the SECURE entry of ValroVoSettings.tooltipLinks through openTooltipLink.
 */
package app.wifisecurity.ui;

import android.text.style.ClickableSpan;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

/**
 * Logs the tap and opens the secure tool tip link of ValroVoSettings.
 */
public class SecureTooltipSpan extends ClickableSpan {

    public final ValroVoSettings settings;

    public SecureTooltipSpan(ValroVoSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View widget) {
        this.settings.analytics.trackEvent("ValroVoSettings", "2.32 - SWF Screen - Secure Tool Tip", null, -1L);
        this.settings.openTooltipLink(ValroVoSettings.tooltipLinks.SECURE);
    }
}
