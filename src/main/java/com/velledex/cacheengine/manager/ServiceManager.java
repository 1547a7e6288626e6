/*
 * Abstract broadcast receiver that handles device and package lifecycle events and the package's
 * own command broadcasts. onReceive injects dependencies, marks the process as started, and
 * dispatches by action. Boot, shutdown, package replacement, user-present, location-provider
 * changes, auto-reenable and commands 119 and 117 are handled inline. Anything else is wrapped as
 * the nestedIntent extra and handed to ServiceManagerIntentService. Re-enabling runs through
 * handleMultiUserCheck, which can defer to the next user-present broadcast via the static
 * userCountDeferred, and then reenableService. Static helpers build ACTION_COMMAND intents and
 * post or cancel notifications.
 */
package com.velledex.cacheengine.manager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.UserManager;

import androidx.core.app.NotificationCompat;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.util.StartServiceJob;
import com.velledex.utilities.Constants;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import app.account.ServiceDescriptor;
import app.agent.PreferenceStore;
import app.agent.ResponseListener;
import app.di.AppSubcomponent;
import app.cache.manager.CacheManagerControl;
import app.cache.manager.ClientControl;
import app.cache.manager.ConnectionStore;
import app.cache.manager.EventNotificationRegistry;
import app.cache.manager.PrivacyToggle;
import app.cache.manager.ServiceProvider;
import app.cache.manager.StateListener;
import fenranix.notify.PendingNotifications;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.lifecycle.NotificationOverlayManager;
import app.lifecycle.ServiceStarter;
import app.network.captiveprobe.DcpTestCallback;
import app.network.captiveprobe.SessionListener;
import app.preferences.ConnectionInfo;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.preferences.TrackingSink;
import app.preferences.StringUtils;
import app.account.match.AccountMatcher;
import app.util.text.TextBuilders;

import java.io.File;
import java.nio.charset.Charset;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class ServiceManager extends BroadcastReceiver {
    public static final Logger log = MoboLogger.INSTANCE.getLogger(ServiceManager.class.getSimpleName());
    /**
     * Set when the multi-user check finds two or more users; the next user-present broadcast runs
     * reenableService and clears it. Static, so it spans receiver instances in one process.
     */
    public static boolean userCountDeferred;
    /**
     * Set once any receiver instance has handled a broadcast in this process.
     */
    public static boolean started;
    private static final Charset UTF8CHARSET = Charset.forName("UTF-8");

    /**
     * Every injected field stays null until injectServiceManager runs at the start of onReceive,
     * so the instance methods below rely on that call having happened.
     */
    @Inject public PreferenceService preferences;
    @Inject public NetworkPolicy settings;
    @Inject public ConnectionDetailsManager connectionState;
    @Inject public ServiceDescriptor serviceRunner;
    @Inject public StateListener proxyController;
    @Inject public ServiceProvider cacheCleaner;
    @Inject public EventNotificationRegistry statsRecorder;
    @Inject public PrivacyToggle serviceJobConfig;
    @Inject public ConnectionStore deviceStateHandler;
    @Inject public PendingNotifications networkMonitor;
    @Inject public ConnectionStateManager configProvider;
    @Inject
    public SessionListener resourceStore;
    @Inject
    public CacheManagerControl autoReenabler;
    @Inject
    public ClientControl proxyManager;
    @Inject
    public PreferenceStore proxyState;
    @Inject
    public DcpTestCallback configStore;
    @Inject
    public ResponseListener eventBus;
    @Inject
    public TrackingSink permissionProvider;
    @Inject
    public ClientController clientController;

    /**
     * Pass the same id that was given to showNotification to remove what it posted.
     */
    public static void cancelNotification(Context context, int id) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * Sends command 115 with the text under the extra key string.
     */
    public static void sendStringCommand(Context context, String command) {
        sendCommandWithExtra(context, 115, "string", command);
    }

    /**
     * Running out of file descriptors or cursor windows restarts the service (command 115), with
     * the error as the reason.
     */
    public static void handleResourceError(Context context, String message) {
        sendStringCommand(context, message);
    }

    /**
     * Every command is sent as an ACTION_COMMAND broadcast with the number in the command extra;
     * onReceive reads it back with -1 as the default.
     */
    public static void sendCommand(Context context, int command) {
        Intent sendServiceIntent =
                new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", command);
        TextBuilders.sendPackageBroadcast(context, sendServiceIntent, sendServiceIntent);
    }

    /**
     * Like sendCommand, plus one string extra stored under extraId.
     */
    public static void sendCommandWithExtra(Context context, int command, String extraId,
            String extraStringData) {
        Intent sendServiceIntent =
                new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", command)
                        .putExtra(extraId, extraStringData);
        TextBuilders.sendPackageBroadcast(context, sendServiceIntent, sendServiceIntent);
    }

    /**
     * Enabling sends command 5 and disabling sends command 4.
     */
    public static void sendToggleCommand(Context context, boolean enable) {
        Intent sendServiceIntent =
                new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command",
                        enable ? 5 : 4);
        TextBuilders.sendPackageBroadcast(context, sendServiceIntent, sendServiceIntent);
    }

    @SuppressLint("NewApi")
    public static void showNotification(Context context, int id, String title, String msg, int icon,
            Intent intent, boolean forceShow, PreferenceService preferences, boolean isSticky) {

        // When not forced and the icon preference is off, the call does nothing, even for a sticky
        // notification.
        if (forceShow || preferences.getBoolean(MelvinorPreference.GUI_NOTIFICATION_ICON_SHOW)) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A null title or message becomes an empty string, so the builder never receives null
            // text.
            String nonNullTitle = StringUtils.defaultIfNull(title, "");
            String nonNullMessage = StringUtils.defaultIfNull(msg, "");

            NotificationCompat.Builder notificationBuilder = NotificationOverlayManager.createDefaultChannel(context);
            notificationBuilder.setContentTitle(nonNullTitle)
                    .setContentText(nonNullMessage)
                    .setSmallIcon(icon)
                    .setContentIntent(AccountMatcher.getActivityPendingIntent(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT))
                    .setColor(-16777216);

            Notification notification = notificationBuilder.build();
            // Sticky notifications get FLAG_NO_CLEAR, so the user cannot swipe them away.
            // Non-sticky ones stay clearable.
            if (isSticky) {
                notification.flags |= Notification.FLAG_NO_CLEAR;
            }

            // Notifying again with the same id replaces the earlier notification.
            notificationManager.notify(id, notification);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handleMultiUserCheck(Context context) {

        // With a count of 1 the service is re-enabled now, and with 2 or more it waits for
        // user-present; a RuntimeException from the check falls back to re-enabling at once.
        try {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (userManager.getUserCount() < 2) {
                reenableService(context);
            } else {
                // Re-enable the service once android.intent.action.USER_PRESENT is received.
                userCountDeferred = true;
            }

        } catch (RuntimeException e) {
            log.error("Can't check multiuser", e);
            reenableService(context);
        }
    }

    public void reenableService(Context context) {

        // Clear the excessive restarts flag, and start the service if the app is enabled.
        if (preferences.getBoolean(MelvinorPreference.DISABLED_EXCESSIVE_RESTARTS)) {
            log.warn("Re-enabling after disabled for excessive restarts");
            preferences.putBoolean(MelvinorPreference.DISABLED_EXCESSIVE_RESTARTS, false);
        }

        // Nothing is started or reset when ENABLED reads false; the excessive-restarts flag above
        // is cleared either way.
        if (preferences.getBoolean(MelvinorPreference.ENABLED)) {
            // Store the ENABLED preference explicitly when it is not stored yet.
            if (!preferences.hasPreference(MelvinorPreference.ENABLED)) {
                preferences.putBoolean(MelvinorPreference.ENABLED, true);
            }

            log.error("onBoot: startService");
            // On Android O and later a start job with id 0 for StartServiceJob is scheduled, and
            // scheduling again with the same id replaces any pending one. Earlier versions
            // schedule no job here, but resetState runs on all versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JobScheduler jobScheduler =
                        (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.schedule(new JobInfo.Builder(0, new ComponentName(context,
                                StartServiceJob.class)).setRequiredNetworkType(1).build());
            }

            proxyManager.resetState();
        }
    }

    /**
     * Remove deprecated shared preferences.
     */
    public void removeDeprecatedPrefs() {
        // Each removal is logged only when the preference was present, so repeated runs stay
        // quiet.
        MelvinorPreference prefToRemove = MelvinorPreference.DEPRECATED_USE_CHROME_DCP_FORWARDING;
        if (preferences.removeIfPresent(prefToRemove)) {
            log.warn("Removed deprecated shared pref: " + prefToRemove);
        }
        prefToRemove = MelvinorPreference.DEPRECATED_BYAPP;
        if (preferences.removeIfPresent(prefToRemove)) {
            log.warn("Removed deprecated shared pref: " + prefToRemove);
        }
        prefToRemove = MelvinorPreference.DEPRECATED_USE_CHROME_DCP_FORWARDING_CELLULAR_ONLY;
        if (preferences.removeIfPresent(prefToRemove)) {
            log.warn("Removed deprecated shared pref: " + prefToRemove);
        }
    }

    /**
     * Prompt for permissions when the GPS location provider is enabled.
     *
     * @param context The current context.
     */
    public final void promptLocationPermissions(Context context) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Runs on every providers-changed broadcast; when the GPS provider is off, nothing is
        // prompted.
        boolean gpsGranted = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gpsGranted) {
            CacheUtilities.promptPermissions(context,
                    permissionProvider.getUrls(),
                    preferences);
        }
    }

    public void onBootCompleted(Context context) {
        // The proxy is stopped before the multi-user check may re-enable the service; then the
        // client is disconnected, pending notifications are cleared and the cache boot hook runs.
        log.warn("Device boot, disabling proxy");
        proxyController.onStop();
        handleMultiUserCheck(context);
        clientController.disconnect();
        networkMonitor.clearPending();
        cacheCleaner.onBoot();
    }

    public void onShutdown() {
        log.warn("Device shutdown, disabling proxy");
        proxyController.onStop();
    }

    public void onPackageUpgraded(Context context) {

        // Upgrade order: stop the proxy, send command 503, reconnect the client, cancel the
        // heartbeat alarm, reinstall both config files, set the interstitial icon, drop deprecated
        // preferences, re-enable, and finally disconnect the client.
        proxyController.onStop();
        sendCommand(context, 503);

        // Reconnect the client
        clientController.connect();

        // Cancel the heartbeat alarm
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm is matched by this action, this component and request code 3, so these must
        // equal what was used when the alarm was set, or nothing is cancelled.
        Intent intent =
                new Intent("com.velledex.cacheengine.HEARTBEAT").setComponent(new ComponentName(context,
                        ServiceManager.class.getName()));
        alarmManager.cancel(AccountMatcher.getBroadcastPendingIntent(context, 3, intent,
                PendingIntent.FLAG_CANCEL_CURRENT));

        log.warn("Package upgraded");

        // Both files go to BIN_DIR: the base file comes from the asset of the same name, while
        // mobo_config.yml comes from the asset named by the EMBEDDED_YML_FILENAME preference.
        String configFileName =
                TextBuilders.appendTwoBuilder(new StringBuilder().append(MoboPaths.BIN_DIR), File.separator,
                        "mobo_config_base.yml");
        CacheUtilities.moveAssetToDirectory(context.getResources(), "mobo_config_base.yml", configFileName, true);
        configFileName = MoboPaths.BIN_DIR + File.separator + "mobo_config.yml";
        CacheUtilities.moveAssetToDirectory(context.getResources(),
                preferences.getString(MelvinorPreference.EMBEDDED_YML_FILENAME), configFileName, true);

        CacheUtilities.setWifiPrivacyInterstitialPageIcon(context, true);
        removeDeprecatedPrefs();
        // Called directly, so an upgrade re-enables without the multi-user deferral used at boot.
        reenableService(context);
        clientController.disconnect();
    }

    public void checkForwardingConfig(Context context) {
        // Checked when the app is enabled, or when it was disabled only for excessive restarts.
        if (preferences.getBoolean(MelvinorPreference.ENABLED) ||
                preferences.getBoolean(MelvinorPreference.DISABLED_EXCESSIVE_RESTARTS)) {
            ConnectionInfo connectionInfo = configProvider.getCurrentConnectionInfo();
            DataCompressionProxyForwardingConfig config = new DataCompressionProxyManager().getDcpConfig(connectionInfo,
                    preferences, settings);
            // A redirect is requested only when both forwarding and SSL are on; otherwise the
            // state is just logged.
            if (!config.isEnableForwarding() || !config.isUseSSL()) {
                log.info("dcp configuration does not have enable forwarding " +
                        "and does not use SSL.");
            } else {
                proxyManager.shouldRedirect(Constants.StateChangeReason.CONNECTION_CHANGE);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppSubcomponent component = (AppSubcomponent)MelvinorContextRegistry.INSTANCE.getMelvinorContext(
                context.getApplicationContext()).getComponent();
        component.injectServiceManager(this);
        // Set before dispatch, so broadcasts passed on to the intent service also mark it.
        started = true;
        String action = intent.getAction();
        // -1 when the extra is absent, which matches neither command branch, so such
        // ACTION_COMMAND broadcasts go to the intent service.
        int command = intent.getIntExtra("command", -1);
        log.info("SvcMgr: Received action {} - {} - {}", action, intent, intent.getExtras());
        if ("com.velledex.cacheengine.AUTOREENABLE".equals(action)) {
            autoReenabler.disconnect();
        } else if (android.content.Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            onPackageUpgraded(context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            onBootCompleted(context);
        } else if (android.content.Intent.ACTION_USER_PRESENT.equals(action)) {
            log.warn("User present");
            if (userCountDeferred) {
                // This acts if any receiver instance deferred the enable. The flag
                // is cleared after one re-enable.
                reenableService(context);
                userCountDeferred = false;
            }
        } else if (android.content.Intent.ACTION_SHUTDOWN.equals(action)) {
            onShutdown();
        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
            promptLocationPermissions(context);
        } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action)
                && command == 119) {
            log.warn("CAPTIVE_PORTAL_LOGGED_IN");

            // This branch, which logs CAPTIVE_PORTAL_LOGGED_IN, resets the allowed state, clears
            // PAUSE_APP and requests a redirect; on Wi-Fi it also re-checks the forwarding config.
            proxyManager.setAllowed(false);
            preferences.removePreference(MelvinorPreference.PAUSE_APP);
            proxyManager.shouldRedirect(Constants.StateChangeReason.APPS_CHANGED);

            if (connectionState.currentType.equals(ConnectionType.WIFI)) {
                checkForwardingConfig(context);
            }
        } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action) &&
                command == 117) {
            // Command 117 does only the PAUSE_APP removal and the redirect, without the allowed
            // reset or the forwarding check.
            preferences.removePreference(MelvinorPreference.PAUSE_APP);
            proxyManager.shouldRedirect(Constants.StateChangeReason.APPS_CHANGED);
        } else {
            // Start an intent service to handle all other intents
            Intent intentSvc = new Intent(context, ServiceManagerIntentService.class);
            // The original broadcast travels whole as the nestedIntent extra, so the intent
            // service sees its action and extras unchanged.
            intentSvc.putExtra("nestedIntent", intent);
            ServiceStarter.startServiceSafely(context, intentSvc, serviceJobConfig, serviceRunner, true);
            log.info("SvcMgr: started intent svc {}", intentSvc);
        }
    }
}
