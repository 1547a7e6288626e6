/*
 * Uses PathManager's logger and sorts each intent by action. Three state-related actions reach
 * onWifiInfoChanged, RSSI changes reach onRssiChanged, and any other action is only logged as an
 * error.
 */
package app.cache.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.velledex.cacheengine.manager.PathManager;

import org.slf4j.Logger;

/**
 * Forwards Wi-Fi state and signal strength broadcasts to the bonding manager.
 */
public class WifiStateReceiver extends BroadcastReceiver {
	public final WifiBondingManager manager;

	public WifiStateReceiver(WifiBondingManager service) {
		super();
		this.manager = service;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		final Logger log = PathManager.log;
		log.debug("wifi action {}", action);
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action) || 
				WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action) || 
				WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			    if (log.isInfoEnabled()) {
			        // The connection info lookup runs only when info logging is enabled, so
			        // WifiManager is not queried otherwise.
			        log.info("{}: wifiinfo={}",action, ((WifiManager)context.getApplicationContext().
			            getSystemService(Context.WIFI_SERVICE)).getConnectionInfo());
			    }
				// No NetworkInfo is read for this action, so null is passed. onWifiInfoChanged
				// must accept null.
				this.manager.onWifiInfoChanged(null);
			} else {
				// If the intent lacks this extra, getParcelableExtra returns null, which is passed
				// on as is.
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				this.manager.onWifiInfoChanged(networkInfo);
			}
		} else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
			// A missing EXTRA_NEW_RSSI extra yields the default 0, which is forwarded like a real
			// reading.
			int newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
			this.manager.onRssiChanged(newRssi);
		} else {
			log.error("Unexpected action: {}", action);
		}
	}
}
