/*
 * Relays connection events to the rest of the app through the WifiBondingManager's context. Each
 * connect and disconnect is announced as a broadcast intent built with the PATHMGR_ACTION action
 * and the event name. A Wi-Fi connect also starts a captive portal check.
 */
package app.cache.manager;

import android.content.Context;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.CaptivePortalCheckTaskService;
import com.velledex.util.ConnectivityPoller;

import app.network.captiveprobe.ConnectionObserver;
import app.account.match.AccountMatcher;

import java.net.InetAddress;
import java.util.List;

public class ConnectivityListener implements
		ConnectionObserver {
	public final WifiBondingManager service;

	public ConnectivityListener(WifiBondingManager service) {
		this.service = service;
	}

	@Override
	public void onDisconnected(ConnectionType newType) {
		Context context = this.service.context;
		AccountMatcher.sendBroadcast(context,
				ConnectivityPoller.createIntent(context, ConnectivityPoller.PATHMGR_ACTION, "onDisconnected"));
	}

	@Override
	public void onConnected(ConnectionType newType,
			List<InetAddress> addresses) {
		// Only Wi-Fi triggers the portal check. It starts before the broadcast, uses the manager's
		// DNS holder and preference provider, and is tagged "PathMan".
		if (newType == ConnectionType.WIFI) {
			CaptivePortalCheckTaskService.startCheck(this.service.context, this.service.dnsHolder, this.service.preferenceProvider, "PathMan");
		}

		Context context = this.service.context;
		AccountMatcher.sendBroadcast(context,
				ConnectivityPoller.createIntent(context, ConnectivityPoller.PATHMGR_ACTION, "onConnected"));
	}

	/**
	 * Closing produces no broadcast; only connect and disconnect do.
	 */
	@Override
	public void onClosed(ConnectionType oldType) {
	}
}
