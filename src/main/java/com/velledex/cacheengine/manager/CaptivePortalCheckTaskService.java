/*
 * Runs a captive-portal probe on the IntentService worker thread when the enabled preferences and
 * features call for it. It records the result in the shared ConnectionDetailsManager and reports
 * it through command broadcasts. While the network is captive, or while polling is enabled, it
 * schedules itself again with AlarmManager. onCreate must finish injection and alarm setup before
 * onHandleIntent runs, and each polling alarm carries the last result so the next run knows
 * whether to clear the captive state first.
 */
package com.velledex.cacheengine.manager;

import android.Manifest;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.permissions.PermissionManagerFactoryInstance;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.UIFeature;
import com.velledex.utilities.logging.MoboLogger;

import app.network.captiveprobe.CaptivePortalDetector;
import app.network.captiveprobe.ProxyContext;
import app.network.captiveprobe.SessionListener;
import app.di.AppSubcomponent;
import app.cache.manager.ClientControl;
import app.cache.manager.PrivacyToggle;
import app.cache.manager.ResultCallback;
import app.permissions.PermissionChecker;
import app.permissions.PermissionFactory;
import app.permissions.EmptyPermissionHandler;
import app.lifecycle.ForegroundServiceHelper;
import app.lifecycle.ServiceStarter;
import app.preferences.PreferenceService;
import app.cache.config.ConnectionDetailsManager;
import app.client.Repositories;
import app.account.ServiceDescriptor;
import app.util.ChartRenderer;
import app.agent.PreferenceStore;

import java.util.Objects;

import javax.inject.Inject;

import org.slf4j.Logger;

public class CaptivePortalCheckTaskService extends IntentService {

	public final static Logger log = MoboLogger.INSTANCE.getLogger(CaptivePortalCheckTaskService.class.getSimpleName());

	/**
	 * Starts whatever class serviceClass.getConfigClass() returns, not necessarily this one; the
	 * reason goes in extraInfo and is logged when the check starts. A RuntimeException while
	 * starting is logged and not passed to the caller.
	 */
	public static void startCheck(final Context context, final PrivacyToggle serviceControl, final ServiceDescriptor serviceClass, final String reason) {
		log.warn("CP: Triggering captive portal check with: {}", serviceClass.getConfigClass());

		final Intent serviceIntent = new Intent(context, serviceClass.getConfigClass());
		serviceIntent.putExtra("extraInfo", reason);
		try {
			ServiceStarter.startServiceSafely(context, serviceIntent, serviceControl, serviceClass, false);
		}
		catch (final RuntimeException e) {
			log.error("CP: Failed to start service", e);
		}
	}

	@Inject
	public ConnectionDetailsManager captiveState;

	@Inject
	public ClientControl portalState;

	@Inject
	public SessionListener captiveNotifier;

	@Inject
	public ProxyContext captiveProbe;

	@Inject
	public ResultCallback connectionManager;

	@Inject
	public PrivacyToggle networkConfig;

	@Inject
	public PreferenceService preferences;

	@Inject
	public PreferenceStore networkInfo;

	@Inject
	public ServiceDescriptor portalServiceProvider;

	@Inject
	public Repositories serviceHelper;


	public ForegroundServiceHelper lifecycleHelper;

	public AlarmManager alarmManager;
	/**
	 * Stays false below Android 12 or when the permission is denied, and then polling falls back
	 * to inexact alarms.
	 */
	public boolean exactAlarmsAllowed = false;

	/**
	 * The polling intent is built from this method, so a subclass that overrides it gets the
	 * rescheduled alarms delivered to itself.
	 */
	public Class<? extends IntentService> getServiceClass() {
		return CaptivePortalCheckTaskService.class;
	}

	public CaptivePortalCheckTaskService() {
		super("CP-service");
	}

	public boolean usesSafeDns() {
		return preferences.getBoolean(MelvinorPreference.DNS_USE_SAFE_DNS);
	}

	/**
	 * The captive flag always mirrors the latest result, while wasCaptive latches to true and is
	 * never cleared here. The notifier is enabled or disabled on every call, even when nothing
	 * changed.
	 */
	public void updateCaptiveState(final boolean isCaptive) {
		final ConnectionDetailsManager captiveState = this.captiveState;
		if (captiveState.captive != isCaptive) {
			ConnectionDetailsManager.logger.warn("{}/{}: captive changed {}->{}", captiveState.currentType, captiveState.currentSubType,
					captiveState.captive, isCaptive);
			captiveState.captive = isCaptive;
		}
		if (isCaptive && !captiveState.wasCaptive) {
			ConnectionDetailsManager.logger.warn("{}/{}: now captive", captiveState.currentType, captiveState.currentSubType);
			captiveState.wasCaptive = true;
		}
		captiveNotifier.setEnabled(isCaptive);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		log.warn("onCreate");

		// Goes foreground before injection, and lifecycleHelper must exist before onHandleIntent
		// and onDestroy use it.
		this.lifecycleHelper = new ForegroundServiceHelper(this);
		lifecycleHelper.startForegroundWithoutIntent();

		((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).getComponent())
				.injectCaptivePortalCheckTaskService(this);

		this.alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

		// The exact-alarm permission check only applies from Android 12 (S).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			final EmptyPermissionHandler factory = PermissionManagerFactoryInstance.INSTANCE.getFactory();
			final Context applicationContext = getApplicationContext();
			Objects.requireNonNull((PermissionFactory) factory);
			final PermissionChecker checker = new PermissionChecker(applicationContext);
			this.exactAlarmsAllowed = checker.isPermissionGranted(Manifest.permission.SCHEDULE_EXACT_ALARM);
		}
	}

	@Override
	public void onDestroy() {
		log.warn("onDestroy");
		lifecycleHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onHandleIntent(final Intent intent) {
		log.info("CP start: {}", intent.getStringExtra("extraInfo"));

		// Runs after the start log, so the extraInfo reason is logged before the helper handles
		// the intent.
		lifecycleHelper.handleIntent(intent);

		// Example: with WIFI_PRIVACY on but VALROVO unavailable, the check still runs if blacklist
		// or DNS_USE_SAFE_DNS is on with SAFEWEB available, or if bonding is enabled.
		boolean doCheck = false;
		if (preferences.getBoolean(MelvinorPreference.WIFI_PRIVACY) && ChartRenderer.isFeatureAvailable(preferences, UIFeature.VALROVO)) {
			doCheck = true;
		}
		else if (((preferences.getBoolean(MelvinorPreference.BLACKLIST_ENABLED) || preferences.getBoolean(MelvinorPreference.DNS_USE_SAFE_DNS))
				&& ChartRenderer.isFeatureAvailable(preferences, UIFeature.SAFEWEB))
				|| ChartRenderer.isBondingEnabled(preferences)) {
			doCheck = true;
		}

		if (doCheck) {
			boolean captive = false;
			// Only a polling intent from a captive run carries true. Then the stored captive state
			// is kept during the probe instead of briefly dropping to false.
			if (intent.getBooleanExtra("extra_was_captive", false) == false) {
				this.updateCaptiveState(false);
			}

			try {
				log.debug("Performing captive portal check (dcp)");
				captive = CaptivePortalDetector.isCaptive();
				log.info("Captive portal check result: {}", captive);

				this.updateCaptiveState(captive);

				if (captive == false) {
					// Runs only on a non-captive result.
					connectionManager.onResult(false, networkInfo.getPendingReports(), true);

					// Command 119, logged as CAPTIVE_PORTAL_LOGGED_IN, is sent only when not
					// captive and tethered. The intent carries only the command extra, so
					// CacheStateReceiver would pass int 0 and a null string to onCommand.
					if (portalState.isTethered()) {
						log.info("sending CAPTIVE_PORTAL_LOGGED_IN");
						final Intent capI = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 119);
						app.account.match.AccountMatcher.sendBroadcast(getApplicationContext(), capI);
					}

				}
				else {
					// Command 118 goes out only when captive and usesSafeDns() is true; a captive
					// result with that preference off broadcasts nothing.
					if (usesSafeDns()) {
						log.debug("sending CAPTIVE_PORTAL broadcast");
						final Intent capI = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 118);
						app.account.match.AccountMatcher.sendBroadcast(getApplicationContext(), capI);
					}

				}
			}
			catch (final Throwable t) {
				// Any Throwable from the probe or the broadcasts is only logged. captive keeps its
				// last assigned value, so a probe that throws counts as not captive when deciding
				// whether to poll.
				log.debug("Error performing captive portal check (dcp): " + t.getMessage());
			}

			// Delay example: with a configured delay of 30000 the alarm fires 30 s after now in
			// wall-clock time. AlarmManager.RTC does not wake a sleeping device, so the run may
			// come later.
			if (captive || preferences.getBoolean(MelvinorPreference.DCP_POLLING_ENABLED)) {
				final long captivePollingDelay = MoboConfigInstance.get().getGlobal().getInternalDcpPollingDelay();

				final Context context = getApplicationContext();

				// extra_was_captive hands this run's result to the next run's decision to keep or
				// reset the captive state.
				final Intent serviceIntent = new Intent(context, getServiceClass()).setClass(context, getServiceClass())
						.putExtra("extraInfo", "Polling").putExtra("extra_was_captive", captive);

				final PendingIntent pendingIntent = app.account.match.AccountMatcher.createPendingIntent(context, 1, serviceIntent, 0);

				// setExact is used only when the exact-alarm permission was granted in onCreate;
				// otherwise set lets the system defer delivery.
				if (this.exactAlarmsAllowed) {
					this.alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + captivePollingDelay, pendingIntent);
				}
				else {
					this.alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + captivePollingDelay, pendingIntent);
				}
			}
		}
	}
}
