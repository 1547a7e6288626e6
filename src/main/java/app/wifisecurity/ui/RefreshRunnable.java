/*
 * Runnable that calls the settings screen's refresh, so a refresh can be posted to a handler and
 * run later.
 */
package app.wifisecurity.ui;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public class RefreshRunnable implements Runnable {
	public final ValroVoSettings settings;

	public RefreshRunnable(ValroVoSettings settings) {
		this.settings = settings;
	}

	@Override
	final public void run() {
		settings.refresh();
	}
}
