/*
 * Click handler that opens a fixed URL through the settings screen's shared link helper, passing
 * the hex colours black and white along with it.
 */
package app.wifisecurity.ui;

import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public class ExternalLinkClickListener implements View.OnClickListener {
	public final ValroVoSettings settings;
	public final String url;

	public ExternalLinkClickListener(ValroVoSettings settings, String url) {
		this.settings = settings;
		this.url = url;
	}
	
	@Override
	final public void onClick(View view) {
		ValroVoSettings.openLink(settings, settings.linkHelper, url, "#000000", "#FFFFFF");
	}
}
