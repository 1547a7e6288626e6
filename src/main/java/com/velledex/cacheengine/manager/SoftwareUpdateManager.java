/*
 * Keeps a repeating alarm that broadcasts the update-check action and dispatches that and the
 * other broadcasts it receives. Each broadcast first injects the dependencies, then makes sure the
 * alarm exists and still uses the current interval, then branches on the action. Update-check
 * ticks and connectivity changes start SoftwareUpdateCheckIntentService only when
 * SoftwareUpdateScheduler's stored check time has passed. They may also start a
 * CaptivePortalCheckTaskService check when the VALROVO feature is on. The stored interval
 * preference lets a later broadcast notice that the config- and redirect-dependent interval has
 * changed, and reschedule.
 */
package com.velledex.cacheengine.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.UIFeature;
import com.velledex.utilities.logging.MoboLogger;

import app.di.AppSubcomponent;
import app.cache.manager.CacheManagerControl;
import app.cache.manager.ClientControl;
import app.cache.manager.ConnectionStore;
import app.cache.manager.PrivacyToggle;
import app.network.captiveprobe.DcpAddressState;
import app.network.captiveprobe.DcpTestCallback;
import app.account.ServiceDescriptor;
import app.billing.ProductManagerFactory;
import app.client.Repositories;
import app.util.ChartRenderer;
import app.lifecycle.ServiceStarter;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * BroadcastReceiver that schedules the periodic software update check and reacts to boot,
 * update-check, connectivity and service state broadcasts.
 */
public class SoftwareUpdateManager extends BroadcastReceiver {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(SoftwareUpdateManager.class.getSimpleName());

    /**
     * Used both as the action of the alarm's PendingIntent and as the action matched in onReceive,
     * so the two must stay identical.
     */
    private static final String UPDATE_INTENT = "com.velledex.cacheengine.SOFTWAREUPDATECHECK";

    /**
     * The injected fields are null until onReceive runs injectSoftwareUpdateManager, so every
     * helper below must only be called after that injection.
     */
    @Inject
    public PreferenceService preferences;

    @Inject
    public NetworkPolicy updateSettings;

    @Inject
    public Repositories intentFactory;

    @Inject
    public ConnectionStore dcpTester;

    @Inject
    public DcpAddressState dcpState;

    @Inject
    public DcpTestCallback dcpHelper;

    @Inject
    public CacheManagerControl updateController;

    @Inject
    public PrivacyToggle notifier;

    @Inject
    public ClientControl trafficStateProvider;

    @Inject
    public ProductManagerFactory dcpPoller;

    @Inject public ServiceDescriptor securityHelper;

    /**
     * With lastNetworkType, this remembers the last non-VPN CONNECTED or DISCONNECTED event seen
     * by this instance; both are null until the first such event.
     */
    public NetworkInfo.State lastNetworkState;

    public Integer lastNetworkType;

    /**
     * Not final, unlike the other helpers, so a subclass can replace the service started by both
     * launch paths in this class.
     */
    public Class<?> getServiceClass() {
        return SoftwareUpdateCheckIntentService.class;
    }

    /**
     * When redirecting is on, the result is the smaller of the two config intervals, e.g. 3600000
     * and 900000 give 900000; when the redirect state is STOPPED, the disabled interval is used. A
     * change here is what makes scheduleSoftwareUpdates cancel and reschedule.
     */
    public final long getCheckIntervalMillis() {
        GlobalConfig smcConfig = MoboConfigInstance.get().getGlobal();
        boolean redirecting =
                trafficStateProvider.getRedirectState() != NetworkTrafficRedirectingState.STOPPED;
        return (redirecting) ? Math.min(smcConfig.getExpiredUpdateCheckIntervalMillis(),
                smcConfig.getDcpForwarding().getAccessibilityTestIntervalMS())
                : smcConfig.getDisabledSoftwareUpdateCheckIntervalMillis();
    }

    /**
     * Request code 99 and the action identify the one alarm PendingIntent; scheduleSoftwareUpdates
     * treats a null result with FLAG_NO_CREATE as meaning no alarm is set.
     */
    public final PendingIntent getUpdateCheckPendingIntent(Context context, int flags) {
        return app.account.match.AccountMatcher.getBroadcastPendingIntent(context, 99,
                new Intent(UPDATE_INTENT).setPackage(context.getPackageName()), flags);
    }

    /**
     * Cleared whenever a new alarm is created; while true, each update-check tick starts a check
     * even after the state has resolved.
     */
    public final void setDcpPollingEnabled(boolean enabled) {
        preferences.putBoolean(MelvinorPreference.DCP_POLLING_ENABLED, enabled);
    }

    public final void refreshNetworkState() {
        updateController.resume();
    }

    /**
     * The scheduler call also rewrites the stored check time when it returns true, so this is the
     * only place in this class where that time moves forward.
     */
    public final void launchUpdateCheckService(Context context) {
        if (SoftwareUpdateScheduler.INSTANCE.isSoftwareUpdateCheckTime(preferences)) {
            logger.warn("launching SoftwareUpdateCheckIntentService");
            ServiceStarter.startServiceSafely(context,
                    new Intent(context, getServiceClass()), notifier,
                    securityHelper, false);
        }
    }

    public final void startValroVoTest() {
        updateController.clearState();
    }

    public final void stopValroVoTest() {
        updateController.pause();
    }

    /**
     * An RTC inexact repeating alarm whose first fire is one interval from now. The interval is
     * saved so later calls can compare it with a freshly computed one.
     */
    public final void scheduleAlarm(AlarmManager alarmManager, PendingIntent pIntent) {
        long repeatTime = getCheckIntervalMillis();
        logger.warn("Scheduling SoftwareUpdateManager, interval=" + repeatTime);
        alarmManager.setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + repeatTime, repeatTime, pIntent);
        preferences.putLong(MelvinorPreference.SOFTWAREUPDATEMGR_INTERVAL, repeatTime);
    }

    public final void scheduleSoftwareUpdates(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // A lookup only: a non-null result means the alarm already exists and only its interval
        // needs checking.
        PendingIntent pIntent = getUpdateCheckPendingIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (pIntent != null) {
            logger.debug("SoftwareUpdateManager already scheduled, skipping");
            // For example, when the redirect state leaves STOPPED, the computed interval changes;
            // the same PendingIntent is then cancelled and scheduled again with the new interval.
            if (preferences.getLong(MelvinorPreference.SOFTWAREUPDATEMGR_INTERVAL) !=
                    getCheckIntervalMillis()) {
                logger.warn("Cancelling previous SoftwareUpdateManager schedule");
                alarmManager.cancel(pIntent);
                scheduleAlarm(alarmManager, pIntent);
            }
            return;
        }

        // Flags 0 creates the PendingIntent that the alarm will fire.
        pIntent = getUpdateCheckPendingIntent(context, 0);

        // DCP polling is reset whenever the alarm is (re)scheduled
        setDcpPollingEnabled(false);

        if (isValroVoEnabled()) {
            CaptivePortalCheckTaskService.startCheck(context, notifier,
                    securityHelper, "SUM init");
        }

        // The scheduler stores either the current time or -1, and any later currentTimeMillis
        // exceeds both. This makes the first update-check tick after a fresh schedule pass the
        // time test.
        scheduleAlarm(alarmManager, pIntent);
        SoftwareUpdateScheduler.INSTANCE.initialize(preferences);

        updateController.flush();
    }

    public boolean isValroVoEnabled() {
        return ChartRenderer.isFeatureEnabled(preferences, UIFeature.VALROVO);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        logger.debug("Action=" + action);

        // Injection must come first, because every branch below uses the injected fields.
        Context appCtx = context.getApplicationContext();
        ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(appCtx).getComponent())
                .injectSoftwareUpdateManager(this);

        // Runs for every action, so any broadcast restores a missing alarm. The repeated calls in
        // the boot and package-replaced branches take the already-scheduled path once the lookup
        // finds the alarm.
        scheduleSoftwareUpdates(context);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            scheduleSoftwareUpdates(context);
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            scheduleSoftwareUpdates(context);
        } else if (UPDATE_INTENT.equals(action)) {
            logger.info("softwareUpdatecheck received");
            launchUpdateCheckService(context);
            refreshNetworkState();
            startValroVoTest();

            // Polling mechanism:
            //
            // If DCP response hasn't been resolved yet OR if DCP polling is enabled explicitly,
            // initiate a new DCP request
            if ((!dcpState.resolved.get() && !dcpState.testSkipped.get()) ||
                    preferences.getBoolean(MelvinorPreference.DCP_POLLING_ENABLED)) {
                if (isValroVoEnabled()) {
                    CaptivePortalCheckTaskService.startCheck(context, notifier,
                            securityHelper, "SUM DCP polling");
                }
            }

            // Pairs with startValroVoTest above; the controller is paused again once this
            // tick's work has been started.
            stopValroVoTest();
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) ||
                WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action) ||
                WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action) ||
                WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            logger.warn("action: " + action);
            boolean connected = false;
            boolean retest = false;
            try {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    // If the extra is missing, the resulting NullPointerException is caught below
                    // and the broadcast is dropped without a retest or a launch.
                    NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    logger.info("SUP action: network={}/{} subtype={} state={}",
                            netInfo.getType(), netInfo.getTypeName(), netInfo.getSubtypeName(),
                            netInfo.getState());

                    // For example, a previous WIFI/CONNECTED event followed by MOBILE/DISCONNECTED
                    // sets retest, but MOBILE/CONNECTED does not. The first qualifying event never
                    // retests, because lastNetworkType is still null.
                    if (netInfo.getType() != ConnectivityManager.TYPE_VPN &&
                            (netInfo.getState() == State.CONNECTED
                                    || netInfo.getState() == State.DISCONNECTED)) {
                        // retest only when both the network type and the state changed
                        if (lastNetworkType != null && lastNetworkType != netInfo.getType()
                                && lastNetworkState != netInfo.getState()) {
                            retest = true;
                        }
                        lastNetworkType = netInfo.getType();
                        lastNetworkState = netInfo.getState();
                        connected = netInfo.isConnected();
                    }

                } else if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(intent.getAction())) {
                    // The value defaults to false when the extra is absent; this branch never sets
                    // retest.
                    connected = intent.getBooleanExtra(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION,
                            false);
                    logger.info("SUP action: wifi supplicant connection change: isConnected={}",
                            connected);
                } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    logger.info("SUP action: wifi supplicant state change: {}", state);
                    // test for wifi health or state change
                    retest = (state == SupplicantState.COMPLETED || state == SupplicantState.DISCONNECTED);
                } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    // A missing extra gives -1. Both exits return, so Wi-Fi state broadcasts only
                    // log and never trigger a retest or a launch.
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                    if (state == -1) {
                        return;
                    }
                    logger.info("SUP action: wifi state={} {}", state,
                            (state == 3) ? "enabled" : ((state == 1) ? "disabled" : "other"));
                    return;
                } else {
                    logger.error("SUP action: Unexpected connectivity event: {}",
                            intent.getAction());
                    return;
                }
            } catch (Exception e) {
                logger.error("SUP action: Unexpected error", e);
                return;
            }

            // resolved is cleared even when the feature is off, so the next update-check tick sees
            // it as unresolved unless testSkipped is set.
            if (retest) {
                logger.warn("Retesting DCP");
                dcpState.resolved.set(false);
                if (isValroVoEnabled()) {
                    CaptivePortalCheckTaskService.startCheck(context, notifier,
                            securityHelper, "SUM connchange");
                }
            }
            // connected can only be true from a non-VPN connectivity event or a supplicant
            // connection change.
            if (connected) {
                launchUpdateCheckService(context);
                refreshNetworkState();
            }
        } else if ("com.velledex.cacheengine.STATE_CHANGE".equals(action)) {
            try {
                Bundle bundle = intent.getExtras();
                // A null bundle or a missing or non-Integer "state" throws; the catch below
                // swallows the error and nothing is started.
                int cmState = (Integer) bundle.get("state");
                // state 4: the cache engine service has started
                if (cmState == 4 && isValroVoEnabled()) {
                    CaptivePortalCheckTaskService.startCheck(context, notifier,
                            securityHelper, "service started");
                }
            } catch (Exception e) {
                logger.warn("Error processing state change, ignoring");
            }
        } else if ("com.velledex.cacheengine.SOFTWAREUPDATEINVOKE".equals(action)) {
            // Unlike launchUpdateCheckService, this skips the scheduler's time test and marks the
            // intent with the invoke extra.
            Intent serviceIntent = new Intent(context, getServiceClass());
            serviceIntent.putExtra("com.velledex.cacheengine.SOFTWAREUPDATEINVOKE", true);
            ServiceStarter.startServiceSafely(context, serviceIntent, notifier, securityHelper, false);
        } else if ("com.velledex.cacheengine.DISMISS_UPGRADE_NOTIFICATION_INTENT".equals(action)) {
            // Adds one to the stored dismiss count for each dismiss broadcast.
            preferences.putInt(MelvinorPreference.UPDATE_NOTIFICATION_DISMISS_TIMES,
            preferences.getInt(MelvinorPreference.UPDATE_NOTIFICATION_DISMISS_TIMES)+1);
        }

    }

}
