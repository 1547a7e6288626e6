/*
 * Makes a clickable text span that, when tapped, logs an analytics event and then opens the BOND
 * tooltip link through the shared settings screen.
 */
package app.wifisecurity.ui;

import android.text.style.ClickableSpan;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

/**
 * Tooltip link to the BOND page.
 */
public class BondTooltipSpan extends ClickableSpan {
	/**
	 * Screen that supplies both the analytics tracker and the link opener.
	 */
	public final ValroVoSettings settings;

	public BondTooltipSpan(ValroVoSettings settings) {
		super();
		this.settings = settings;
	}

	@Override
	public void onClick(View widget) {
		settings.analytics.trackEvent("ValroVoSettings", "2.32 - SWF Screen - Bond Tool Tip", null, -1L);
		settings.openTooltipLink(ValroVoSettings.tooltipLinks.BOND);
	}
}
