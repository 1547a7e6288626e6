/*
 * Keeps Android's wifi and cellular networks held so that traffic can be split across both or
 * moved to one of them. Each NetworkSlot follows one transport through the INACTIVE, REQUESTING,
 * AVAILABLE and RELEASING states using a system network callback, and states stuck for 10 seconds
 * are retried or reconciled. The manager decides which slot to request or release from
 * preferences, the load-balancing switch, Wi-Fi RSSI, connection changes and start and stop
 * commands. Session sockets are bound to the Network held by the chosen slot. Availability
 * callbacks pass DNS servers to the listeners and move the primary connection, and loss callbacks
 * move it back.
 */
package app.cache.manager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.PathManager;
import com.velledex.cacheengine.wifibonding.CaptivePortalHandlerActivity;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.WifiSecuritySubType;
import com.velledex.utilities.exceptions.NotFoundException;

import app.preferences.TrafficStateListener;
import app.agent.ResponseListener;
import app.cache.config.ConnectionStateManager;
import app.cache.config.ConnectionDetailsManager;
import app.preferences.NetworkPolicy;
import app.account.ServiceDescriptor;
import app.agent.PreferenceStore;
import app.preferences.PreferenceService;
import app.lifecycle.ConnectivityUtils;
import app.lifecycle.NotificationOverlayManager;
import app.preferences.Assertions;
import app.cache.captiveportal.VpnNotificationController;
import app.cache.SsidHelper;
import org.apache.commons.lang3.StringUtils;
import app.cache.resources.DrawableIds;
import app.util.ChartRenderer;
import app.network.captiveprobe.SessionHandle;
import app.network.captiveprobe.ConnectionObserver;
import app.network.captiveprobe.bound.BoundSessionHandle;
import app.cache.loadbalancing.LoadBalancingConfig;
import app.account.match.AccountMatcher;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * Manages the wifi and cellular networks used for wifi bonding.
 */
public class WifiBondingManager extends PathManager implements TrafficStateListener, WifiCommandListener {

	public interface BondingListener {}

	/**
	 * Static, so one receiver and one WifiManager are shared by all instances. The constructor
	 * registers the receiver only while it is still null.
	 */
	public static BroadcastReceiver wifiStateReceiver;
	public static WifiManager wifiManager;

	/**
	 * Guards reads and writes of primaryConnection in onConnectionChange.
	 */
	public final Object stateLock = new Object();

	public Context context;
	public ServiceDescriptor preferenceProvider;
	public NetworkPolicy telemetry;
	public ConnectionStateManager connectionCallbacks;
	public NetworkRedirectListener captiveHandler;
	public PreferenceStore settingsProvider;
	public PrivacyToggle dnsHolder;
	public ResponseListener prefsHolder;
	/**
	 * The last connection type passed to onConnectionChange, compared against the next one so that
	 * only real changes reach the slots.
	 */
	public ConnectionType primaryConnection;
	public NetworkSlot wifiSlot;
	public NetworkSlot cellSlot;
	/**
	 * Set once in the injected constructor from the SDK check. Every bonding setter logs and does
	 * nothing while it is false.
	 */
	public boolean bondingSupported;
	/**
	 * Time of the last status report, used to send updateBondingStatus output at most once per
	 * second.
	 */
	public long lastCheckTime;
	public CacheStateReceiver cacheStateReceiver;
	/**
	 * Reflective handle to TrafficStats.setThreadStatsUid. It stays null when the platform has no
	 * such method.
	 */
	public Method threadStatsMethod;

	public BondingListener bondingListener;

	/**
	 * Leaves every dependency and both slots null. Only the injected constructor wires up the
	 * slots and receivers.
	 */
	public WifiBondingManager() {}

	@Override
	public void setWifiThreshold(int threshold) {
		// Passes netOp as true so the networks are re-evaluated as soon as the threshold changes.
		setLoadBalancingThreshold(threshold, true);
	}

	@Override
	public void onPreferenceChanged(String key) {
		// On SDKs below API 22 the base class never sees the change and no network is requested.
		if (bondingSupported) {
			super.onPreferenceChanged(key);
			manageNetworks();
		} else {
			logUnsupported();
		}
	}

	@Override
	public boolean isBondingEnabled() {
		return bondingSupported;
	}

	@Override
	public void checkSignalThreshold() {
		// Only the double-tap mode uses the threshold. A weak reading asks for cellular as a
		// non-primary hold. A strong reading starts a 10-second timer, and cellular is dropped
		// only after that time passes.
		if (doubleTap) {
			if (rssi < rssiThreshold) {
				// Resetting lowSignalSince to 0 means the next strong reading starts the 10-second
				// window again. This happens only when cellular is not yet available.
				if (!cellSlot.isAvailable()) {
					lowSignalSince = 0;
					LOG.warn("WiFi signal questionable, request cell: rssi={}", rssi);
					// request low priority
					cellSlot.request(false);
				}
			} else {
				// For example, with rssiThreshold -75, a reading of -70 at t=0 stores the time.
				// Another reading above the threshold at t=11s releases cellular if load balancing
				// is off, the primary is WIFI and cellular is available.
				if (lowSignalSince == 0) {
					lowSignalSince = System.currentTimeMillis();
				} else if (!loadBalancing.enabled && System.currentTimeMillis() - lowSignalSince > 10000L
						&& connectionType == ConnectionType.WIFI && cellSlot.isAvailable()) {
					LOG.warn("WiFi signal good enough to release cell: rssi={}", rssi);
					cellSlot.release();
				}
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean bindToCellular(SessionHandle session) {
		// Returns true only when a socket was handed to the cellular Network. A missing network or
		// a failed bind is logged and returns false.
		boolean bound = false;

		try {
			// A handle of any other type throws ClassCastException, which is not caught here. The
			// primary socket is preferred. The secondary socket is used only from API 22 on.
			BoundSessionHandle sn = (BoundSessionHandle) session;
			if (sn.primarySocket != null) {
				cellSlot.getNetworkOrThrow().bindSocket(sn.primarySocket);
				bound = true;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				// if primary socket not present, try secondary, if supported
				cellSlot.getNetworkOrThrow().bindSocket(sn.secondarySocket);
				bound = true;
			}
		} catch (IOException e) {
			PathManager.LOG.error("Unable to bind socket", e);
		} catch (NotFoundException | NullPointerException e) {
			PathManager.LOG.warn("Cellular is not connected: {}", cellSlot);
		}

		return bound;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean bindToWifi(SessionHandle session, int id) {
		// Only logs when the primary is cellular. The bind to wifi still goes ahead.
		if (connectionType == ConnectionType.CELLULAR) {
			PathManager.LOG.error("PathManager: id={} {} binding to WIFI while primary CELL", id, ((BoundSessionHandle)session).primarySocket != null ? ((BoundSessionHandle)session).primarySocket : ((BoundSessionHandle)session).secondarySocket);
		}
		boolean bound = false;
		try {
			BoundSessionHandle sn = (BoundSessionHandle) session;
			if (sn.primarySocket != null) {
				wifiSlot.getNetworkOrThrow().bindSocket(sn.primarySocket);
				bound = true;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				// if primary socket not present, try secondary, if supported
				wifiSlot.getNetworkOrThrow().bindSocket(sn.secondarySocket);
				bound = true;
			}
		} catch (IOException e) {
			PathManager.LOG.error("Unable to bind socket", e);
		} catch (NotFoundException | NullPointerException e) {
			PathManager.LOG.warn("Wifi is not connected: {}", wifiSlot);
		}

		return bound;
	}

	@Override
	public boolean isCellularAvailable() {
		return cellSlot.isAvailable();
	}

	@Override
	public boolean isRoaming() {
		// Locks the slot because the network callbacks replace networkInfo while holding the same
		// monitor.
		synchronized (cellSlot) {
			return cellSlot.networkInfo != null && cellSlot.networkInfo.isRoaming();
		}
	}

	@Override
	public void setUseCaptiveWifi(boolean useInternalWifi) {
		super.setUseCaptiveWifi(useInternalWifi);
		LOG.info("CP: already set useCaptiveWifi={}", useCaptiveWifi);

		// When true is passed and useCaptiveWifi is already set, the method returns before
		// touching the notification. Otherwise the flag is forced to true, and a false argument
		// falls through to clear the notification.
		if (useInternalWifi) {
			if (useCaptiveWifi != null) {
				LOG.info("CP: useCaptiveWifi={}", useCaptiveWifi);
				return;
			}
			useCaptiveWifi = true;
		}

		// The captive-portal notification is managed only while load balancing is on. When it is
		// off, nothing is shown or cleared.
		if (isLoadBalancingEnabled()) {
			VpnNotificationController notificationController = (VpnNotificationController) preferenceProvider.getSettings();
			PreferenceStore store = settingsProvider;

			boolean showNotification;
			try {
				if (useInternalWifi) {
					WifiInfo connectionInfo = ((WifiManager) notificationController.context.getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
					VpnNotificationController.LOG.warn("CP: networkInfo: {} wifiInfo: {}",
							ConnectivityUtils.getNetworkInfo(notificationController.context, 1), connectionInfo);
				}
				// A NotFoundException from either lookup counts as not connected, so the
				// notification is cleared instead of shown.
				showNotification = useInternalWifi && ConnectivityUtils.isNetworkConnected(notificationController.context, 1);
			} catch (NotFoundException e) {
				showNotification = false;
			}

			if (showNotification) {
				if (!notificationController.notificationShown) {
					String ssid = store.getLocale();
					if (ssid == null) {
						VpnNotificationController.LOG.warn("CP: SSID not set? Skipping");
					} else if (!NotificationOverlayManager.isNotificationShown(notificationController.context, 1989)) {
						VpnNotificationController.LOG.warn("CP: showing notification");
						String notificationIconImage = MoboConfigInstance.get().getGlobal().getBrandingConfig()
								.getNotificationIconImage();
						VpnNotificationController.LOG.warn("CP: showing notification notificationIconImage: {}",
								notificationIconImage);
						int identifier = notificationController.context.getResources()
								.getIdentifier(notificationIconImage, "drawable", notificationController.context.getPackageName());
						// getIdentifier returns 0 when no drawable matches the configured name.
						// The app's own launcher icon is used instead, and the assertion is made
						// only when a name was configured.
						if (identifier == 0) {
							Assertions.assertWithMessage(StringUtils.isEmpty(notificationIconImage),
									"Can't find notificationImage: " + notificationIconImage);
							identifier = notificationController.context.getApplicationInfo().icon;
							VpnNotificationController.LOG.warn("CP: showing notification with package icon");
						}
						// The SSID is placed into the localized title and gets a " Wi-Fi" suffix
						// only when SsidHelper says it needs one.
						String title = String.format(
								LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifCaptiveportalTitle.name()),
								ssid + (SsidHelper.needsWifiSuffix(ssid) ? " Wi-Fi" : ""));
						NotificationManager notificationManager = (NotificationManager) notificationController.context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						NotificationCompat.Builder builder = NotificationOverlayManager.createBuilder(notificationController.context);
						builder.setContentTitle(title);
						builder.setContentText(
								LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifCaptiveportalBody.name()));
						// These flags start the captive-portal activity in a fresh task.
						// FLAG_CANCEL_CURRENT on the pending intent replaces any earlier one.
						Intent intent = new Intent(notificationController.context, CaptivePortalHandlerActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						builder.setContentIntent(AccountMatcher.getActivityPendingIntent(notificationController.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
						builder.setSmallIcon(identifier);
						builder.setAutoCancel(true);
						builder.setPriority(NotificationCompat.PRIORITY_MAX);
						builder.setVibrate(new long[0]);
						// The accept and cancel actions send controller commands 512 and 513 with
						// request codes 1 and 2. The distinct request codes keep the two pending
						// intents separate.
						builder.addAction(DrawableIds.ic_action_accept,
								LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifCaptiveportalPositiveAction.name()),
								notificationController.createCommandPendingIntent(512, 1));
						builder.addAction(DrawableIds.ic_action_cancel,
								LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifCaptiveportalNegativeAction.name()),
								notificationController.createCommandPendingIntent(513, 2));
						// notificationShown stops repeated calls from rebuilding the notification
						// until clearNotification runs.
						notificationManager.notify(1989, builder.build());
						notificationController.notificationShown = true;
					}
				}
			} else {
				// Runs whenever the notification should not show, including when Wi-Fi is not
				// connected.
				notificationController.clearNotification();
			}
		}
	}

	@Override
	public boolean isWifiAvailable() {
		return wifiSlot.isAvailable();
	}

	@Override
	public void manageNetworks() {
		// When managing is allowed, both networks are held: cellular as a non-primary hold and
		// wifi as the primary.
		boolean allowed = canManageNetworks();
		LOG.warn("manageNetworks: canManageNetworks={}", allowed);
		// default to holding both cellular and wifi while balancing
		if (allowed) {
			if (isLoadBalancingEnabled()) {
				LOG.warn("Requesting both networks");
				// Cellular is requested with updateState false, so its arrival does not make it
				// primary. Wifi is requested with true, so it becomes primary once available.
				cellSlot.request(false);
				wifiSlot.request(true);
			} else if (ConnectivityUtils.isConnectionTypeConnected(context, ConnectionType.WIFI)) {
				LOG.warn("Bonding disabled and wifi connected, so releasing cellular");
				cellSlot.release();
			}
		} else {
			// ROAMING is handled the same way as CELLULAR. Any other active type leaves both slots
			// untouched.
			ConnectionType active = ConnectivityUtils.getConnectionType(context);
			if (active == ConnectionType.WIFI) {
				wifiSlot.request(true);
			} else if (active == ConnectionType.CELLULAR || active == ConnectionType.ROAMING) {
				cellSlot.request(true);
			}
		}
	}

	@Override
	public void onDoubleTapChanged(boolean enabled) {
		// Clears any captive-portal notification left from the previous mode.
		super.onDoubleTapChanged(enabled);
		((VpnNotificationController) preferenceProvider.getSettings()).clearNotification();
	}

	@Override
	public void requestPrimaryConnection(ConnectionType type) {
		// A request for the current type only logs. Types other than CELLULAR and WIFI are
		// ignored.
		if (type == connectionType) {
			LOG.debug("Request primaryConnectionType to {}: current={}", type, connectionType);
		} else {
			LOG.warn("Request primaryConnectionType to {}: current={}", type, connectionType);
			if (type == ConnectionType.CELLULAR) {
				// The primary changes at once only when the slot is already AVAILABLE. Otherwise
				// request() returns REQUESTING, and the hold flag it sets makes onAvailable apply
				// the primary later.
				if (cellSlot.request(true) == NetworkState.AVAILABLE) {
					applyPrimary(ConnectionType.CELLULAR);
					setCellActive(true);
				}
			} else if (type == ConnectionType.WIFI) {
				if (wifiSlot.request(true) == NetworkState.AVAILABLE) {
					applyPrimary(ConnectionType.WIFI);
					// Outside load balancing, a strong enough wifi signal lets cellular go.
					// Listeners are told about cellular before the release.
					if (!isLoadBalancingEnabled() && rssi >= rssiThreshold) {
						notifyStateChanged(ConnectionType.CELLULAR);
						cellSlot.release();
					}
				}

			}
		}
	}

	@Override
	public void setBondingEnabled(boolean enabled) {
		setBondingActive(enabled, true);
	}

	@Override
	public boolean shouldPreferCellular() {
		// For example, an rssi of -70 on WIFI gives true because -70 < -61, while -55 gives false.
		// On CELLULAR the result depends only on isCellularUnstable.
		return (connectionType == ConnectionType.CELLULAR && isCellularUnstable()) ||
				(connectionType == ConnectionType.WIFI && rssi < -61);
	}

	public void logUnsupported() {
		LOG.warn("Wi-fi bonding requires Android L or later, Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
		// The user sees the SDK message only in developer mode. Otherwise it is only logged.
		if (preferences.isDeveloperMode()) {
			String error = "WiFi bonding requires L(22) or later, but our device is " +
					Build.VERSION.SDK + "(" + Build.VERSION.SDK_INT + ")";
			vpnCallbacks.showMessage(error, 1);
		}
	}

	/**
	 * Returns true if the user enabled the service and load balancing is enabled.
	 *
	 * @return true if allowed to manage networks
	 */
	public boolean canManageNetworks() {
		boolean enabled = preferences.getBoolean(MelvinorPreference.ENABLED);
		LOG.debug("canManageNetworks: enabled={} doubleTap={} loadBalancing={}", enabled, doubleTap, loadBalancing.enabled);
		// Both the ENABLED preference and load balancing must be true. request() checks this on
		// every call, so slots cannot be requested while it is false.
		return enabled && (isLoadBalancingEnabled());
	}

	@Override
	public void onTrafficState(NetworkTrafficRedirectingState state) {
		LOG.warn("onNetworkTrafficRedirectingStateChange: state={}", state);
		// Releases both slots only when traffic redirecting has STOPPED and managing is no longer
		// allowed. Every other state re-runs manageNetworks. Wifi stays held if it is AVAILABLE,
		// because release() drops wifi releases.
		if (state == NetworkTrafficRedirectingState.STOPPED && !canManageNetworks()) {
			LOG.warn("User disallowed managing networks, releasing");
			wifiSlot.release();
			cellSlot.release();
		} else {
			manageNetworks();
		}
	}

	public Network getNetwork(ConnectionType type) {
		// Returns null for a null or unsupported type, and when the slot holds no network. It
		// never throws.
		if (type != null) {
			try {
				switch (type) {
					case WIFI:
						return wifiSlot.getNetworkOrThrow();
					case CELLULAR:
						return cellSlot.getNetworkOrThrow();
					default:
				}
			} catch (NotFoundException e) {
				// pass
			}
		}
		return null;
	}

	/**
	 * @param context activity that sent a command to controller
	 * @param command command type constants
	 * @param arg     message argument, if only sending one int message
	 * @param data    message data
	 */
	@Override
	public void onCommand(Context context, int command, int arg, String data) {
		switch (command) {
			// Stop command: turns bonding off, which re-runs manageNetworks, then deactivates and
			// releases both slots.
			case 518:
				LOG.warn("Received STOP_PATHMANAGER");
				setBondingActive(false, true);
				setActive(false);
				wifiSlot.release();
				cellSlot.release();
				break;
			// Start command: re-reads the bonding and double-tap preferences. It falls into
			// default, which does nothing.
			case 517:
				LOG.warn("Received START_PATHMANAGER");
				setBondingActive(ChartRenderer.isBondingEnabled(preferences), true);
				setActive(ChartRenderer.isDoubleTapEnabled(preferences));
			default:
				// pass
		}
	}

	@Override
	public void onStateChanged(Context context, int state) {
	}

	public boolean isSdkSupported() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1);
	}


	/**
	 * Passes the DNS servers of a newly available network to the listeners.
	 */
	@TargetApi(21)
	public final void handleNetworkAvailable(final ConnectionType connectionType, final Network network,
	                                         final boolean primary) {
		Assertions.checkCondition(true);

		// Without a ConnectivityManager no DNS servers are reported, but the cellular
		// load-balancing step at the end still runs.
		ConnectivityManager connectivity = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity != null) {
			LinkProperties link = connectivity.getLinkProperties(network);
			// A network whose link properties cannot be read is reset to INACTIVE and requested
			// again with the same primary flag. The reset is needed because onAvailable has
			// already set AVAILABLE, and request() returns at once in that state.
			if (link == null) {
				LOG.error("Unable to get DNS servers for {}, retry request", connectionType);

				notifyStateChanged(connectionType);
				// re-request
				NetworkSlot slot = (connectionType == ConnectionType.CELLULAR) ? cellSlot : wifiSlot;
				// The old callback is unregistered under the slot lock, so a new registration in
				// request() does not overlap it.
				synchronized (slot) {
					ConnectivityUtils.unregisterCallback(context, slot.callback);
					slot.network = null;
					slot.state = PathManager.NetworkState.INACTIVE;
					slot.startTime = 0;
				}
				slot.request(primary);
				return;
			}

			LOG.warn("{} network: name={} addrs={}", connectionType, link.getInterfaceName(),
					link.getLinkAddresses());

			// update the list of active DNS servers
			List<InetAddress> addrs = link.getDnsServers();
			// An exception from one listener is logged and does not stop the others from receiving
			// the addresses.
			synchronized (listeners) {
				for (ConnectionObserver listener : listeners) {
					try {
						listener.onAddresses(connectionType, addrs);
					} catch (Exception e) {
						LOG.warn("onConnected error", e);
					}
				}
			}
		}

		// In load balancing only cellular is activated here. It becomes primary only if the
		// original request asked for that.
		if (isLoadBalancingEnabled() && connectionType == ConnectionType.CELLULAR) {
			if (primary) {
				applyPrimary(ConnectionType.CELLULAR);
			}

			setCellActive(true);
		}
	}

	public void setBondingActive(boolean enabled, boolean netOp) {
		// netOp false only stores the flag. The constructor uses this so that its single
		// manageNetworks call runs after the thresholds and RSSI settings are loaded.
		if (bondingSupported) {
			LOG.warn("Wi-fi bonding enabled: " + enabled);
			this.loadBalancing.enabled = enabled;
			if (netOp) {
				manageNetworks();
			}
		} else {
			logUnsupported();
		}
	}

	@Override
	public int getSignalLevel() {
		// Returns a bucket from 0 to 4 from WifiManager.calculateSignalLevel. It also returns 0
		// when tracking is off or wifi is unavailable, so 0 does not tell these cases apart.
		if (isLoadBalancingEnabled() && MoboConfigInstance.get().getGlobal().getWifiBonding().isTrackSignalLevel()
				&& wifiSlot.isAvailable()) {
			// calculate the rssi level on a scale of 5 levels
			return WifiManager.calculateSignalLevel(rssi, 5);
		}
		return 0;

	}

	/**
	 * Sets the wifi threshold used for load balancing.
	 *
	 * @param wifithreshold threshold to set, or 0 to clear the load balancing entries
	 */
	public void setLoadBalancingThreshold(int wifithreshold, boolean netOp) {
		if (bondingSupported) {
			loadBalancing.threshold = wifithreshold;
			// A threshold of 0 also empties the load-balancing entries. Any other value keeps
			// them.
			if (wifithreshold == 0) {
				loadBalancing.entries.clear();
			}
			if (netOp) {
				manageNetworks();
			}
		} else {
			logUnsupported();
		}
	}

	@Override
	public void updateBondingStatus() {
		// Double-tap mode sends a status line only while the VPN runs, at most once per second.
		// Otherwise the status is cleared.
		if (doubleTap) {
			if (!vpnCallbacks.isRunning()) {
				return;
			}
			long now = System.currentTimeMillis();
			if (now > lastCheckTime + 1000) {
				String status = connectionType == ConnectionType.WIFI ? "W" : (connectionType == ConnectionType.CELLULAR ? "C"
						: "?");
				// For example, primary WIFI, wifiAgentCount 3, five cellular-only agents, rssi
				// -65, both slots up, wifiBytes 420 and totalBytes 1000 give "W | W3 | C2 | -65 |
				// WC | 42.0% | 0". A totalBytes of 0 shows "-" instead of a percentage.
				status += " | W" + wifiAgentCount + " | C" + (cellularOnlyAgents.length - wifiAgentCount) + " | "
						+ rssi + " | " + (wifiSlot.isAvailable() ? "W" : "-") + (cellSlot.isAvailable() ? "C" : "-")
						+ " | "
						+ (totalBytes != 0 ? String.format("%.1f%%", (double) wifiBytes / totalBytes * 100) : "-")
						+ " | " + (wifiBytes % 10);
				vpnCallbacks.reportError(status);
				lastCheckTime = now;
				LOG.warn("BOND: {} wifiDns={} cellDns={}", status, wifiDns, cellDns);
			}
		} else {
			vpnCallbacks.clearStatus();
		}
	}

	public void onRssiChanged(int rssi) {

		// A reading of 0 is not stored, but the status, autoswitch and threshold steps below still
		// run using the previous stored rssi.
		if (rssi != 0) {
			this.rssi = rssi;
			LOG.debug("RSSI: {}", rssi);
			if (Assertions.DEBUG) {
				try {
					LOG.warn("WIFI rssi changed, now=" + rssi + " readTimes=" + readTimes + " " + formatRate(readTimes, 2000)
							+ "\nconnectTimes=" + connectTimes + " " + formatRate(connectTimes, 2000));
				} catch (Exception e) {
					// pass
				}
			}
		}
		// The status line is refreshed on every RSSI event, but updateBondingStatus limits it to
		// once per second.
		updateBondingStatus();

		// Uses the static wifiManager set in the constructor. The connection info is used only for
		// the SSID in the log lines below.
		WifiInfo info = wifiManager.getConnectionInfo();
		if (isLoadBalancingEnabled() && cellSlot.isAvailable()) {
			if (autoSwitch) {

				// This compares the rssi argument, not the stored field. Below -78 dBm, at most
				// once every 5 seconds, cellular is requested as primary and wifi is marked
				// disabled.
				if (rssi < -78) {
					// route traffic to cellular
					if (!wifiDisabled && lastSwitchTime < System.currentTimeMillis() - 5000L) {
						LOG.warn("disabling wifi: rssi={} wifi={} last changed={}", rssi, info.getSSID(), new Date(
								lastSwitchTime).toString());
						lastSwitchTime = System.currentTimeMillis();
						if (cellSlot.request(true) == NetworkState.AVAILABLE) {
							applyPrimary(ConnectionType.CELLULAR);
						}

						wifiDisabled = true;
					}
				} else if (wifiDisabled && lastSwitchTime < System.currentTimeMillis() - 10000L) {
					// re-enable wifi network
					LOG.warn("enabling wifi: rssi={} wifi={} last changed={}", rssi, info.getSSID(), new Date(
							lastSwitchTime).toString());
					// Recovery waits 10 seconds after the last switch. A reading of 0 also lands
					// here, because 0 is not below -78.
					wifiDisabled = false;
					lastSwitchTime = System.currentTimeMillis();

				}
			}
		} else {
			LOG.info("Skip autoswitch: LBenabled={} cell={} captive={}", isLoadBalancingEnabled(), cellSlot.isAvailable(),
					captive);
		}

		// The double-tap threshold is checked after autoswitch on every RSSI event.
		checkSignalThreshold();
	}

	@Override
	public void onConnectionChange(ConnectionType type) {
		boolean changed;
		// The compare and the store happen under one lock, so two racing callers cannot both see
		// the same change.
		synchronized (stateLock) {
			changed = type != primaryConnection;
			primaryConnection = type;
		}
		// Each slot reconciles itself against the new primary type. This is skipped below API 22,
		// where the slots have no callback.
		if (changed && isSdkSupported()) {
			LOG.warn("onConnectionChange: connection type now " + type);
			wifiSlot.onConnectionChanged(primaryConnection);
			cellSlot.onConnectionChanged(primaryConnection);
		}
	}

	public void onWifiInfoChanged(NetworkInfo info) {
		// Clearing lastSwitchTime removes the 5-second and 10-second autoswitch waits for the RSSI
		// check that follows.
		lastSwitchTime = 0;
		// Either a connected wifi NetworkInfo, or an enabled WifiManager with connection info,
		// causes the current RSSI to be pushed through onRssiChanged.
		if ((info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI)
				|| (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED && wifiManager.getConnectionInfo() != null)) {
			onRssiChanged(wifiManager.getConnectionInfo().getRssi());
		} else if (!isLoadBalancingEnabled()) {
			// Without load balancing, a disconnected wifi means cellular is no longer kept as a
			// backup.
			LOG.warn("releasing hold on cellular");
			cellSlot.release();
		}
	}


	/*
	 * Tracks the request state of a single wifi or cellular network.
	 */
	public class NetworkSlot {

		public final int transport;
		public final ConnectionType type;
		public ConnectivityManager.NetworkCallback callback;
		/**
		 * Every slot starts INACTIVE with no network. Only the callback and request() and
		 * release() change the state.
		 */
		public PathManager.NetworkState state = PathManager.NetworkState.INACTIVE;
		public Network network = null;
		public NetworkInfo networkInfo = null;
		/**
		 * True when the last onAvailable saw any IPv6 link address on this network.
		 */
		public boolean ipv6Present;
		/**
		 * The time of the last request or release, used for the 10-second timeouts. It is 0 once
		 * the callback settles the slot as AVAILABLE or INACTIVE.
		 */
		public long startTime;
		/**
		 * Whether some request asked for this network to become primary. onAvailable reads it and
		 * clears it.
		 */
		public boolean holdRequested;
		/**
		 * Limits the wifi reset in onAvailable to once every 5 seconds.
		 */
		public long lastToggleTime;

		@SuppressLint("NewApi")
		public NetworkSlot(int netTransport) {
			// Only the wifi and cellular transports are accepted. Any other value throws
			// IllegalStateException.
			transport = netTransport;
			if (transport == NetworkCapabilities.TRANSPORT_WIFI) {
				type = ConnectionType.WIFI;
			} else if (transport == NetworkCapabilities.TRANSPORT_CELLULAR) {
				type = ConnectionType.CELLULAR;
			} else {
				throw new IllegalStateException("Unsupported connection type: " + transport);
			}
			// Below API 22 the callback stays null and the slot never receives network events.
			if (!isSdkSupported()) {
				PathManager.LOG.error("Not supported, need version {}, have version {}", Build.VERSION_CODES.LOLLIPOP_MR1,
						android.os.Build.VERSION.SDK_INT);
				return;
			}

			callback = new ConnectivityManager.NetworkCallback() {

				// networkInfo keeps its old value when the network is null or no
				// ConnectivityManager is returned.
				private void updateNetworkInfo(Network network) {
					// look up network info
					if (network == null) {
						return;
					}

					final ConnectivityManager cm = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					if (cm != null) {
						networkInfo = cm.getNetworkInfo(network);
					}
				}

				// Records a newly delivered network as AVAILABLE and hands it to the manager. A
				// cellular network that is not up while wifi is connected is instead treated as a
				// bad state.
				@SuppressLint("NewApi")
				@Override
				public void onAvailable(final Network network) {
					// cellular reported without connectivity while wifi is connected
					if (type == ConnectionType.CELLULAR && !ConnectivityUtils.isNetworkUp(outerManager().context, network) &&
							ConnectivityUtils.isConnectionTypeConnected(context, ConnectionType.WIFI)) {
						// throttle a bit
						if (System.currentTimeMillis() - lastToggleTime > 5000) {
							// Within 5 seconds of the last reset the check is skipped, so the
							// network is accepted as available.
							lastToggleTime = System.currentTimeMillis();
							PathManager.LOG.error("Cell not really available, bad state, toggling wifi");
							// The slot is marked lost before wifi is reset, so the manager moves
							// the primary away from this network.
							callback.onLost(network);
							try {
								ConnectivityUtils.resetWifi(context, true);
							} catch (SecurityException e) {
								PathManager.LOG.error("Unable to toggle wifi");
							}
							return;
						}
					}

					// collect the addresses of the network to see whether ipv6 is present
					List<InetAddress> addresses = new ArrayList<>();
					// A missing ConnectivityManager or missing link properties leaves the address
					// list empty, which reports no IPv6.
					try {
						ConnectivityUtils.ensureConnectivityManager(context);
						LinkProperties linkProperties = ConnectivityUtils.connectivityManager.getLinkProperties(network);
						if (linkProperties != null) {
							for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
								addresses.add(linkAddress.getAddress());
							}
						}
					} catch (NotFoundException e) {
						ConnectivityUtils.log.warn("Error getting conn mgr: " + e.getMessage());
					}

					// Any single IPv6 address sets the flag. IPv4 addresses do not affect it.
					boolean ipv6Present = false;
					for (InetAddress addr : addresses) {
						if (addr instanceof Inet6Address) {
							ipv6Present = true;
						} else if (addr instanceof Inet4Address) {
						}
					}
					boolean updateHeld;
					// updateHeld is read before holdRequested is cleared, so a pending primary
					// request survives into the manager calls below. Only the field updates are
					// made under the slot lock.
					synchronized (NetworkSlot.this) {
						NetworkSlot.this.network = network;
						updateNetworkInfo(network);
						updateHeld = holdRequested;
						state = PathManager.NetworkState.AVAILABLE;
						startTime = 0;
						holdRequested = false;
						NetworkSlot.this.ipv6Present = ipv6Present;
					}

					// The manager is reached through outerManager because inside the callback
					// `this` refers to the callback object.
					WifiBondingManager manager = outerManager();
					if (manager.isSdkSupported()) {
						boolean connected = ConnectivityUtils.isNetworkUp(manager.context, network);
						PathManager.LOG.warn("Received {} network: isConnected={}", type, connected);
						if (PathManager.LOG.isDebugEnabled()) {
							manager.vpnCallbacks.showMessage("Network available: " + type, Toast.LENGTH_SHORT);
						}
						if (type == ConnectionType.CELLULAR) {
							manager.connectionCallbacks.updateConnectionInfo(false, type,
									ConnectivityUtils.getSecurityType(manager.context, type, null, false),
									WifiSecuritySubType.NOT_APPLICABLE, manager.preferences, manager.telemetry);
						}
						// The network becomes primary only if a request asked for that and the
						// network is actually up. For example, a wifi request(true) that arrives
						// while wifi is connected makes wifi primary here.
						if (updateHeld && connected) {
							manager.applyPrimary(type);
						}
						// Called even when the network is not up. It passes the hold flag as
						// primary, so a retry after missing link properties keeps the same intent.
						manager.handleNetworkAvailable(type, network, updateHeld);
					}
				}

				@Override
				public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
					super.onCapabilitiesChanged(network, networkCapabilities);
					// Refreshes the cached NetworkInfo under the slot lock. The extra logging
					// happens only in developer mode.
					synchronized (NetworkSlot.this) {
						updateNetworkInfo(network);
					}
					if (preferences.isDeveloperMode()) {
						NetworkInfo connectionTypeInfo = networkInfo;
						LOG.warn("{} capabilities changed: active={}/{} capabilities={} connected={}",
								connectionTypeInfo == null ? "NONE" : connectionTypeInfo.getTypeName(),
								type,
								ConnectivityUtils.getConnectionType(outerManager().context),
								networkCapabilities,
								ConnectivityUtils.isNetworkUp(context, network)
						);
					}

				}

				@Override
				public void onLinkPropertiesChanged(Network network, final LinkProperties linkProperties) {
					super.onLinkPropertiesChanged(network, linkProperties);
					synchronized (NetworkSlot.this) {
						updateNetworkInfo(network);
					}
					if (preferences.isDeveloperMode()) {
						NetworkInfo connectionTypeInfo = networkInfo;
						LOG.warn("{} properties changed: active={}/{} properties={} connected={}",
								connectionTypeInfo == null ? "NONE" : connectionTypeInfo.getTypeName(),
								type,
								ConnectivityUtils.getConnectionType(outerManager().context),
								linkProperties,
								ConnectivityUtils.isNetworkUp(context, network)
						);
					}

				}

				@Override
				public void onLost(final Network network) {
					// Every loss returns the slot to INACTIVE with the timer and hold cleared,
					// whatever state it was in.
					synchronized (NetworkSlot.this) {
						NetworkSlot.this.network = null;
						state = PathManager.NetworkState.INACTIVE;
						startTime = 0;
						holdRequested = false;
					}

					WifiBondingManager manager = outerManager();
					PathManager.LOG.warn("Lost {} network", type);
					// Losing wifi moves the primary to cellular when cellular is available, or to
					// none otherwise. Losing cellular clears the primary only if it was cellular.
					// Each case clears that network's DNS list.
					synchronized (manager.connectionLock) {
						if (type == ConnectionType.WIFI) {
							if (manager.isCellularAvailable()) {
								manager.applyPrimary(ConnectionType.CELLULAR);
							} else {
								manager.applyPrimary(null);
							}
							manager.wifiDns.clear();
						} else {
							Assertions.checkCondition(type == ConnectionType.CELLULAR);
							if (manager.connectionType == ConnectionType.CELLULAR) {
								manager.applyPrimary(null);
							}
							manager.cellDns.clear();
						}
					}
					// Only the loss of wifi triggers the manager's wifi-lost handling. Listeners
					// are told about either type.
					if (type == ConnectionType.WIFI) {
						manager.onWifiLost();
					}
					manager.notifyStateChanged(type);
					if (PathManager.LOG.isDebugEnabled()) {
						manager.vpnCallbacks.showMessage("Network lost: " + type, Toast.LENGTH_SHORT);
					}
				}
			};
		}

		public Network getNetworkOrThrow() throws NotFoundException {
			// Reads network without the slot lock. It throws instead of returning null so that
			// callers can tell an absent network apart.
			if (network == null) {
				throw new NotFoundException(type + " not available");
			}
			return network;
		}

		/**
		 * Return true if in the available state.
		 */
		public boolean isAvailable() {
			// Only AVAILABLE counts. A network left set while INACTIVE is logged as inconsistent
			// and still returns false.
			if (state == NetworkState.AVAILABLE) {
				Assertions.checkCondition(network != null);
				return true;
			} else if (network != null && state == NetworkState.INACTIVE) {
				LOG.warn("Network state inconsistent: network={} state={}", network, state);
			}
			return false;
		}

		public void onConnectionChanged(ConnectionType type) {
			// When the system's primary becomes this slot's type and the slot is not AVAILABLE,
			// the system's current network is fed straight into onAvailable, marking it available
			// without a request.
			if (type == this.type) {
				if (!isAvailable()) {
					LOG.warn("onConnectionChange: " + type + " now available");
					if (callback != null) {
						try {
							// A missing network of this type leaves the slot unchanged.
							Network network = ConnectivityUtils.getNetwork(context, this.type);
							// call it directly as if it were linked
							callback.onAvailable(network);
						} catch (NotFoundException e) {
							LOG.warn("Unable to get " + this.type + " network");
						}
					}
				}
			} else if (this.type == ConnectionType.WIFI && isAvailable()) {
				// Only the wifi slot reacts when the primary moves away. A cellular slot stays
				// held.
				LOG.warn("onConnectionChange: WIFI was lost");
				callback.onLost(network);
			}
		}

		public PathManager.NetworkState release() {
			// Does nothing below API 22, or when the system has no network of this type, and
			// returns the current state.
			if (!isSdkSupported() || !ConnectivityUtils.isNetworkAvailable(context, type)) {
				return state;
			}

			// check timeout when releasing
			checkTimeout();
			// Runs after checkTimeout, so a stale REQUESTING or RELEASING state has already been
			// reconciled. The lock then covers both the state decision and the change.
			synchronized (NetworkSlot.this) {
				switch (state) {
					case AVAILABLE:
						// An AVAILABLE wifi slot is never released. An AVAILABLE cellular slot
						// goes ahead with the release.
						if (type == ConnectionType.WIFI) {
							PathManager.LOG.warn("Wifi cannot be released on Android, dropping release: " + type.name());
							return state;
						}
						break;
					case INACTIVE:
						return state;
					case RELEASING:
						Assertions.checkCondition(network != null && startTime > 0);
						// A REQUESTING or RELEASING state younger than 10 seconds drops this
						// release. An older one is released again.
						if (System.currentTimeMillis() - startTime < 10000L) {
							PathManager.LOG.warn("Release in progress, dropping racing release: " + type.name());
							return state;
						} else {
							PathManager.LOG.warn("{} was {} but never completed, releasing again", type, state);
							// timeout occurred, so still need a release
						}
						break;
					case REQUESTING:
						// timeout has not expired so skip
						Assertions.checkCondition(startTime > 0);
						if (System.currentTimeMillis() - startTime < 10000L) {
							PathManager.LOG.warn("Request in progress, dropping racing release: " + type.name());
							return state;
						} else {
							PathManager.LOG.warn("{} was {} but never completed, releasing again", type, state);
							// timeout occurred, so still need a release
						}
						break;
					default:
						// pass
				}
				PathManager.LOG.warn("Releasing {}", type);
				Assertions.checkCondition(network != null || state == PathManager.NetworkState.REQUESTING);
				// The slot stays RELEASING after the callback is unregistered. checkTimeout moves
				// it to INACTIVE once 10 seconds pass and the network is no longer up.
				startTime = System.currentTimeMillis();
				state = PathManager.NetworkState.RELEASING;
				holdRequested = false;
				if (LOG.isDebugEnabled()) {
					vpnCallbacks.showMessage("Network releasing: " + (transport == NetworkCapabilities.TRANSPORT_WIFI ? "WIFI" : (
							transport == NetworkCapabilities.TRANSPORT_CELLULAR ? "CELL" : "OTHER")), Toast.LENGTH_SHORT);
				}

				// Unregistering the callback is how the hold is given up. holdRequested was
				// cleared above, so a later onAvailable does not make this network primary.
				ConnectivityUtils.unregisterCallback(context, callback);
				return state;
			}
		}

		/**
		 * Requests this network; if updateState is set, the network becomes primary once it is available.
		 */
		@SuppressLint("NewApi")
		public PathManager.NetworkState request(boolean updateState) {
			// Requests are refused below API 22, while canManageNetworks is false, or when the
			// system has no network of this type. In each case the current state is returned.
			final boolean allowed = canManageNetworks();
			LOG.debug("request {}, canManageNetworks {}", type, allowed);
			if (!isSdkSupported() || !allowed || !ConnectivityUtils.isNetworkAvailable(context, type)) {
				return state;
			}
			// check timeout when requesting
			checkTimeout();

			synchronized (NetworkSlot.this) {
				boolean requested = false;
				switch (state) {
					case AVAILABLE:
						// Already holding the network. Callers compare the result to AVAILABLE to
						// decide whether to switch the primary now.
						return state;
					case INACTIVE:
						break;
					case RELEASING:
						Assertions.checkCondition(network != null && startTime > 0);
						if (System.currentTimeMillis() - startTime < 10000L) {
							LOG.warn("Release in progress, dropping racing request: " + type.name());
							return state;
						} else {
							LOG.warn("{} was {} but never completed, requesting again", type, state);
							// timeout occurred, so still need a request
						}
						break;
					case REQUESTING:
						// timeout has not expired so skip
						Assertions.checkCondition(startTime > 0);
						// The hold flag is merged before the 10-second check, so a racing primary
						// request is not lost even when its call is dropped.
						holdRequested |= updateState;
						if (System.currentTimeMillis() - startTime < 10000L) {
							LOG.warn("Request in progress, dropping racing request: " + type.name());
							return state;
						} else {
							LOG.warn("{} was {} but never completed, requesting again", type, state);
							// timeout occurred, so still need a request
						}
						// After a timed-out request, requestNetwork is told this is a repeat
						// through the true flag.
						requested = true;
						break;
					default:
						// pass
				}

				LOG.warn("Requesting {}", type);
				Assertions.checkCondition(network == null || state != PathManager.NetworkState.INACTIVE);
				startTime = System.currentTimeMillis();
				state = PathManager.NetworkState.REQUESTING;
				// The hold is merged with any earlier request, never overwritten. A false request
				// does not cancel a pending primary request.
				holdRequested |= updateState;
				try {
					// A RuntimeException from requestNetwork is logged and the slot stays
					// REQUESTING. After 10 seconds the next request or release retries it.
					if (ConnectivityUtils.requestNetwork(context, transport, callback, requested) && LOG.isDebugEnabled()) {
						vpnCallbacks.showMessage("Network requested: " + type, Toast.LENGTH_SHORT);
					}
				} catch (RuntimeException e) {
					LOG.error("Unexpected error requesting " + type, e);
				}

				// Normally returns REQUESTING, so the primary is applied later by onAvailable and
				// not by the caller.
				return state;
			}
		}

		private void checkTimeout() {
			// Called at the start of request() and release() to fix states left by missed
			// callbacks. It does nothing below API 22.
			if (!isSdkSupported()) {
				return;
			}
			switch (state) {
				case REQUESTING:
					// check that this is actually consistent on timeout
					Assertions.checkCondition(startTime > 0);
					if (System.currentTimeMillis() - startTime >= 10000L
							&& ConnectivityUtils.isNetworkUp(context, network)) {
						LOG.warn("{} was {} but actually connected, set to available", type, state);
						callback.onAvailable(network);
					}
					break;
				case RELEASING:
					// fall through, but check connection state
					if (network == null || startTime <= 0) {
						// should not happen
						LOG.error("Unexpected state: network={} startTime={}", network, startTime);
					}
				case AVAILABLE:
					// RELEASING falls into this case. After onAvailable, startTime is 0, so an
					// AVAILABLE slot passes the elapsed test at once and is marked lost whenever
					// its network is not up.
					if (System.currentTimeMillis() - startTime >= 10000L
							&& !ConnectivityUtils.isNetworkUp(context, network)) {
						LOG.warn("{} was {} but not connected, set to lost", type, state);
						callback.onLost(network);
					}
					break;
				default:
			}
		}

		@Override
		public String toString() {
			// Shows the transport, type, callback, state, network and startTime. The hold flag and
			// networkInfo are not included.
			final StringBuilder sb = new StringBuilder("PathManNetwork{");
			sb.append("transport=").append(transport);
			sb.append(", type=").append(type);
			sb.append(", callback=").append(callback);
			sb.append(", state=").append(state);
			sb.append(", network=").append(network);
			sb.append(", startTime=").append(startTime);
			sb.append('}');
			return sb.toString();
		}

		final WifiBondingManager outerManager() {
			// Returns the enclosing manager. The callback uses it where `this` would mean the
			// callback object.
			return WifiBondingManager.this;
		}

	}

	@Inject
	@SuppressLint("protectedApi")
	public WifiBondingManager(Context context, PreferenceService preferenceService,
	                          VpnServiceCallbacks statusCallback,
	                          ResponseListener prefsHolder,
	                          ConnectionDetailsManager detailsCallbacks,
	                          ConnectionStateManager connectionCallbacks,
	                          NetworkPolicy telemetry,
	                          ServiceDescriptor preferenceProvider,
	                          PreferenceStore settingsProvider,
	                          PrivacyToggle dnsHolder,
	                          DormancyController dormancyController
	) {
		// The order matters here. The slots are built before manageNetworks runs, and the
		// thresholds, autoswitch flag and RSSI settings are loaded before it.
		super();
		this.context = context;
		this.preferences = preferenceService;
		this.vpnCallbacks = statusCallback;
		this.dormancyController = dormancyController;
		this.prefsHolder = prefsHolder;
		this.connectionCallbacks = connectionCallbacks;
		this.telemetry = telemetry;
		// The redirect listener is created with this manager and handed to prefsHolder before the
		// slots exist.
		captiveHandler = new NetworkRedirectListener(this);
		prefsHolder.onStart(captiveHandler);
		this.loadBalancing = new LoadBalancingConfig();
		this.bondingSupported = isSdkSupported();
		// Both slots depend on isSdkSupported. Below API 22 they are built without callbacks.
		wifiSlot = new NetworkSlot(NetworkCapabilities.TRANSPORT_WIFI);
		cellSlot = new NetworkSlot(NetworkCapabilities.TRANSPORT_CELLULAR);

		// netOp false here, and for the threshold below, holds off network changes until the
		// single manageNetworks call further down.
		setBondingActive(ChartRenderer.isBondingEnabled(preferenceService), false);
		String wifithreshold = preferenceService.getString(MelvinorPreference.WIFI_LOADBAL_PERCENT);
		if (bondingSupported) {
			// treat this as a changed event
			super.onPreferenceChanged(wifithreshold);
		} else {
			logUnsupported();
		}
		// A stored threshold of 0 also clears the load-balancing entries.
		setLoadBalancingThreshold(preferenceService.getInt(MelvinorPreference.WIFI_LOADBAL_WIFITHRESHOLD), false);
		setCellularOnlyAgents(MoboConfigInstance.get().getGlobal().getWifiBonding().getCellularOnlyAgents());

		autoSwitch = preferenceService.getBoolean(MelvinorPreference.WIFI_RSSI_AUTOSWITCH);

		this.doubleTap = ChartRenderer.isDoubleTapEnabled(preferenceService);
		String rssistr = preferenceService.getString(MelvinorPreference.DOUBLE_TAP_MINRSSI);
		// A non-numeric DOUBLE_TAP_MINRSSI preference makes parseInt throw NumberFormatException
		// and ends construction.
		this.rssiThreshold = Integer.parseInt(rssistr);

		this.dnsHolder = dnsHolder;
		// The first network decision, made once all settings are loaded.
		manageNetworks();

		synchronized (this) {
			if (bondingSupported) {

				// handle network changes
				if (wifiStateReceiver == null) {

					// wifiManager must be set before onWifiInfoChanged, which reads the wifi state
					// and connection info from it.
					wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					// Passing null relies only on the WifiManager check, which seeds rssi from the
					// current connection.
					onWifiInfoChanged(null);

					IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
					filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
					filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
					filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

					// RSSI changes, wifi state changes and supplicant events all reach the shared
					// receiver.
					wifiStateReceiver = new WifiStateReceiver(this);
					WifiBondingManager.this.context.registerReceiver(wifiStateReceiver, filter);

					LOG.debug("wifi listener started");
				}
			}
		}
		try {
			// A missing method is only logged, and threadStatsMethod stays null.
			threadStatsMethod = TrafficStats.class.getDeclaredMethod("setThreadStatsUid", int.class);
			threadStatsMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
			LOG.warn("No traffic stats method");
		}
		this.preferenceProvider = preferenceProvider;
		this.settingsProvider = settingsProvider;
		// The connectivity listener is registered last, after all the injected fields are
		// assigned.
		registerListener(new ConnectivityListener(this));
		cacheStateReceiver = new CacheStateReceiver(this);
		// The cache state receiver is registered with the filter it provides itself.
		context.registerReceiver(cacheStateReceiver, cacheStateReceiver.stateChangeFilter);
	}

}
