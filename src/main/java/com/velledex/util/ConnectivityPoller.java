package com.velledex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.manager.ServiceManagerIntentService;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.cache.manager.PrivacyToggle;
import app.di.AppSubcomponent;
import app.agent.PreferenceStore;
import app.lifecycle.ServiceStarter;
import app.preferences.PreferenceService;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Hands network changes to the service: the connectivity job (ConnectivityCallback) and the path
 * manager (ConnectivityListener) send it their events, and it forwards each as a connectivity
 * change to ServiceManagerIntentService, which the system no longer broadcasts to apps.
 */
public class ConnectivityPoller extends BroadcastReceiver {

	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ConnectivityPoller.class.getSimpleName());

	/** A path-manager event ("onConnected", "onDisconnected"). */
	public static final String PATHMGR_ACTION = "com.velledex.util.PATHMGR_ACTION";

	/** A network the connectivity job saw come or go. */
	public static final String NETWORK_CHANGE_ACTION = "com.velledex.util.NETWORK_CHANGE_ACTION";

	public static final String EXTRA_EVENT = "event";

	/** Whether the connectivity job registered its network callback; null until it tried. */
	public static volatile Boolean registered;

	/** Type of the last connected network, -1 when there is none. */
	public static volatile int lastNetworkType = -1;

	@Inject
	public PreferenceService moboSharedPrefs;

	@Inject
	public PreferenceStore ssidPrefs;

	@Inject
	public PrivacyToggle platformRestrictions;

	@Inject
	public ServiceDescriptor clientContext;

	public static Intent createIntent(Context context, String action, String event) {
		return new Intent(context, ConnectivityPoller.class).setAction(action).putExtra(EXTRA_EVENT, event);
	}

	/** Reports a network change; a null info means no network is left. */
	public static void notifyNetworkChange(Context context, NetworkInfo networkInfo) {
		Intent intent = createIntent(context, NETWORK_CHANGE_ACTION, networkInfo == null ? "lost" : "available");
		if (networkInfo != null) {
			intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo);
		}
		context.sendBroadcast(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!PATHMGR_ACTION.equals(action) && !NETWORK_CHANGE_ACTION.equals(action)) {
			return;
		}
		Object component = MelvinorContextRegistry.INSTANCE
				.getMelvinorContext(context.getApplicationContext())
				.getAppLocalSubcomponent();
		((AppSubcomponent) component).injectConnectivityPoller(this);

		NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (networkInfo == null && PATHMGR_ACTION.equals(action)) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
		}
		LOGGER.info("Network change: {} {}", intent.getStringExtra(EXTRA_EVENT), networkInfo);

		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		if (networkInfo != null) {
			change.putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo);
		}
		Intent service = new Intent(context, ServiceManagerIntentService.class);
		service.putExtra("nestedIntent", change);
		ServiceStarter.startServiceSafely(context, service, platformRestrictions, clientContext, true);
	}
}
