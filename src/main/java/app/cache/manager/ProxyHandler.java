package app.cache.manager;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.manager.BaseServiceManagerState;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SimRestrictionConfig;
import com.velledex.common.manager.ServiceType;
import com.velledex.utilities.Constants;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.WifiSecurityType;

import app.account.ServiceDescriptor;
import app.agent.TelephonyDeviceInfo;
import app.agent.PreferenceStore;
import app.agent.ResponseListener;
import app.cache.base.AbstractCacheHandler;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.cache.sqlstore.BaseDao;
import app.cache.sqlstore.NetworkAccessPointDao;
import app.channelserver.ServerHolder;
import app.channelserver.ServerMarker;
import app.client.Repositories;
import app.di.AppSubcomponent;
import app.di.WifiUtils;
import app.lifecycle.ConnectivityUtils;
import app.lifecycle.ServiceStarter;
import app.network.captiveprobe.DcpTestCallback;
import app.network.captiveprobe.SessionListener;
import app.preferences.Callback;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.preferences.SurveyManager;
import app.preferences.TrackingSink;
import app.reminders.AutoProtectionController;
import usage.stats.ProductRecord;
import app.account.match.AccountMatcher;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

/**
 * Base service state that reacts to wifi, connection-type, background-restriction and manual-mode
 * events and starts or stops the secure wifi service accordingly.
 */
public abstract class ProxyHandler extends BaseServiceManagerState {

  @Inject public Context context;
  @Inject public PrivacyToggle backgroundLimits;

  @Inject public SecurityServiceProvider apnConfig;

  public final ServerMarker locationListener;
  @Inject public TrackingSink accessPointStore;

  @Inject public AutoProtectionController manualMode;

  /**
   * Injects the dependencies and listens for connection type changes.
   */
  public ProxyHandler(Context context, StateListener callback, PreferenceService preferences,
      PreferenceStore preferenceStore, ConnectionDetailsManager connectionDetailsManager,
      ConnectionStateManager connectionStateManager, NetworkPolicy policy,
      ServiceDescriptor serviceDescriptor, Repositories serviceProvider, TelephonyDeviceInfo deviceInfo,
      ServiceProvider settings, DcpTestCallback networkStateSource,
      ResponseListener resultCallback, ResultCallback statusFeedback, AbstractCacheHandler db,
      SessionListener sessionListener, SurveyManager appState, VpnServiceCallbacks errorControl) {
    super(callback, preferences, preferenceStore, connectionDetailsManager, connectionStateManager,
        policy, serviceDescriptor, serviceProvider, deviceInfo, settings, networkStateSource,
        resultCallback, statusFeedback, db, sessionListener, appState, errorControl);
    ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(context.getApplicationContext()).getServiceLocator())
        .injectProxyHandler(this);

    Callback<ConnectionType> connectionTypeListener = new Callback<ConnectionType>() {
      @Override
      public void callback(ConnectionType connectionType) {
        onConnectionTypeChanged(connectionType);
      }
    };
    // Registering in the constructor means every instance receives connection-type changes for as
    // long as the manager keeps its callback list.
    connectionDetailsManager.callbacks.add(connectionTypeListener);
    // Assigned last because it is final; fetchConnectionStatus reads its location when wifi is not
    // connected.
    locationListener = new ServerHolder();
  }

  @Override
  public void watchBackgroundRestrictions() {
    refreshServiceState();
    fetchConnectionStatus(new Callback<Boolean>() {
      @Override
      public void callback(Boolean isEnabled) {

        // A null result is treated like "not restricted" and resumes the service rather than
        // stopping it.
        if (isEnabled != null && isEnabled.booleanValue()) {
          LOG.warn("Background restrictions enabled, pausing");
          stopActiveService(Constants.StateChangeReason.BACKGROUND_RESTRICTIONS_CHANGE);
        }
        else {
          LOG.warn("Background restrictions changed");
          resumeService(Constants.StateChangeReason.BACKGROUND_RESTRICTIONS_CHANGE);
        }
      }
    });
  }

  @Override
  public void onWifiConnected(Constants.StateChangeReason newState) {
    wifiConnected = true;

    boolean enabled = preferences.getBoolean(MelvinorPreference.ENABLED);
    boolean disabledExcessiveRestarts = preferences.getBoolean(MelvinorPreference.DISABLED_EXCESSIVE_RESTARTS);
    LOG.warn("onWifiConnected: enabled={}, disabledExcessiveRestarts={}",
        enabled, disabledExcessiveRestarts);

    // Both preferences are read again here rather than reusing the locals above, so the check sees
    // the same stored values the log line reported.
    if (!preferences.getBoolean(MelvinorPreference.ENABLED)
        || preferences.getBoolean(MelvinorPreference.DISABLED_EXCESSIVE_RESTARTS)) {
      return;
    }

    DataCompressionProxyForwardingConfig dcpConfig =
        connectionStateManager.proxyManager.getDcpConfig(false, connectionStateManager.getCurrentConnectionInfo(), preferences, policy);
    boolean canStartVpn = AccountMatcher.isNoOtherVpn(context, LOG, getRedirectState());
    // The local names are swapped against their sources: useSSL holds isEnableForwarding and
    // usePorts holds isUseSSL. The log line prints them under the right labels.
    boolean useSSL = dcpConfig.isEnableForwarding();
    boolean usePorts = dcpConfig.isUseSSL();
    ServiceType serviceType = serviceDescriptor.getServiceType();
    boolean hasVpn = preferences.getBoolean(MelvinorPreference.HASVPN);

    LOG.warn(
        "isEnableForwarding: {}, useSSL: {}, canStartVpn: {}, serviceType: {}, serviceState: {}, HasVpn: {}",
        useSSL, usePorts, canStartVpn, serviceType, serviceState, hasVpn);

    // Both forwarding and SSL must be on; either one off stops here before any VPN or proxy check.
    if (!useSSL || !usePorts) {
      LOG.warn("dcp configuration does not have enable forwarding and does not use SSL.");
      return;
    }

    // A proxy service type may start even when a VPN cannot be started.
    if (!canStartVpn && serviceType != ServiceType.PROXY) {
      LOG.warn("dcp configuration does not have enable forwarding and does not use SSL.");
      return;
    }
    launchValroVoService(newState);
  }
  
  
  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public void checkUnsecuredWifiActivity() {
    LOG.debug("version: " + Build.VERSION.SDK_INT);
    // getAppTasks and AppTask.setExcludeFromRecents need API 23, matching the TargetApi
    // annotation.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      try {

        if (settings.getGlobalConfig().isEnabled()) {
          ActivityManager activityManager =
              (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

          if(activityManager != null) {
            List<ActivityManager.AppTask> recentTasks = activityManager.getAppTasks();

            if(recentTasks != null && recentTasks.size() > 0) {
              // Only the first app task is examined; other tasks are left in recents.
              ActivityManager.AppTask task = recentTasks.get(0);
              if(task != null && task.getTaskInfo() != null && task.getTaskInfo().topActivity != null) {
                LOG.warn("topActivity: " +
                    task.getTaskInfo().topActivity.getClassName());
                if (task.getTaskInfo().topActivity.getClassName()
                    .contains("UnsecuredWifiNetworkActivity")) {
                  recentTasks.get(0).setExcludeFromRecents(true);
                }
              }
            }
          }
        }
      }
      catch (Exception e) {
        LOG.error("error : " + e);
      }
    }

  }

  @Override
  public void handleBackgroundExecutionLimits() {
    CacheUtilities
        .handleBackgroundExecutionLimits(backgroundLimits, context, serviceDescriptor);
  }

  @Override
  public void onUnknownConnectionState(Constants.StateChangeReason newState) {
    // Launches only when a connection change happened on wifi but the app lacks the permissions to
    // evaluate it, so the service decides on its own.
    if (newState.equals(Constants.StateChangeReason.CONNECTION_CHANGE)
        && !WifiUtils.hasWifiPermissions(this.context)
        && this.resultCallback.currentType == ConnectionType.WIFI){
      LOG.warn("launching valrovoIntentService due to unable to evaluate conn state");
      launchValroVoService(newState);
    }
  }

  @Override
  public void initializeServiceState() {
    // The state is reset on every call, but the SSID snapshot below is taken only once per stored
    // preference lifetime.
    this.serviceState = 1;

    // The flag is written first, so a later call never overwrites the SSID even if this one fails
    // partway.
    if (!preferences.getBoolean(MelvinorPreference.SERVICE_MANAGER_STATE_INITIALIZED)) {
      preferences.putBoolean(MelvinorPreference.SERVICE_MANAGER_STATE_INITIALIZED, true);
      wifiConnected = resultCallback.currentType == ConnectionType.WIFI;
      if (wifiConnected) {
        preferences.putString(MelvinorPreference.SSID, preferenceStore.getLocale());
      } else {
        // Off wifi the stored SSID is cleared with null rather than left stale.
        preferences.putString(MelvinorPreference.SSID, null);
      }
      LOG.warn("initializeServiceState: isWifiConnectedForSecure="+wifiConnected+" SSID="+preferences
          .getString(MelvinorPreference.SSID));
    }
  }

  /**
   * Creates the secure wifi task for the given state.
   */
  @Override
  public NetworkState createTask(Object networkTrafficRedirectingState) {
    return new ValroVoTask(context, networkTrafficRedirectingState);
  }

  @Override
  public void onNewBssid(String bssid, String ssid) {
    ProductRecord networkAccessPoint = null;

    // The database is opened before the lookup and checkDatabase always runs afterwards, even when
    // the query throws.
    try {
      ((BaseDao) serviceProvider.getNetworkAccessPoints()).openDatabase();
      networkAccessPoint = ((NetworkAccessPointDao) serviceProvider.getNetworkAccessPoints()).findOrCreateAccessPoint(
          bssid, ssid, WifiUtils.getWifiInfoString(context));
    } catch (SQLException e) {
      LOG.error("findOrCreateAccessPoint bssid={}, ssid={}", bssid, ssid, e);
    } finally {
      ((BaseDao) serviceProvider.getNetworkAccessPoints()).checkDatabase();
    }

    // If the lookup threw, networkAccessPoint is still null and nothing below is stored.
    if (networkAccessPoint == null) {
      return;
    }
    preferences.putString(MelvinorPreference.BSSID, bssid);
    preferences.putLong(MelvinorPreference.NETWORK_ACCESS_POINT_ID, networkAccessPoint.bytes);
    LOG.warn("newBssid bssid={}, ssid={}, networkAccessPointId={}", bssid, ssid,
        networkAccessPoint.bytes);
    // A missing or zero intensity causes the stored location for this access point to be removed
    // when location tracking is on.
    if (MoboConfigInstance.get().getGlobal().isTrackWifiApLocation() && (
        networkAccessPoint.rate == null || networkAccessPoint.rate.doubleValue() == 0.0)) {
      accessPointStore.removeLocation(networkAccessPoint.bytes, serviceProvider.getNetworkAccessPoints());
    }
  }

  @Override
  public void broadcastStateChange(int serviceState) {
    Intent intent = new Intent("com.velledex.cacheengine.STATE_CHANGE").putExtra("state", serviceState);
    AccountMatcher.sendBroadcast(context, intent);
  }

  @Override
  public void stopActiveService(Constants.StateChangeReason newState) {
    // Only state 4 triggers onStop; other states ignore the request.
    if(serviceState == 4) {
      listener.onStop();
    }
  }

  /** {@inheritDoc} */
  @Override
  public void sendCommand(String command) {
    Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
        .putExtra("command", 3)
        .putExtra("string", command);
    AccountMatcher.sendBroadcast(context, intent);
  }

  @Override
  public boolean canUseValroVo() {
    // Secure wifi is offered only below API 26 even when the flag is set.
    return valroVoEnabled && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ;
  }

  @Override
  public void resumeIfActive() {
    if (serviceState == 4) {
      listener.onStart();
    }
  }

  /**
   * Schedules a retry command after the SIM restriction retry interval.
   */
  @Override
  public void scheduleRetryAlarm() {
    SimRestrictionConfig simRestrictionConfig =
        MoboConfigInstance.get().getGlobal().getSimRestrictionConfig();
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent cmd = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command",
        510);
    // The pending intent is built before the null check, so it exists even when no alarm is set.
    PendingIntent alarmIntent = AccountMatcher.getBroadcastPendingIntent(context, 0, cmd, 0);
    if (alarmManager == null) {
      return;
    }
    // Wall-clock deadline, for example now plus a 60000 ms retry interval fires about one minute
    // later. RTC does not wake the device.
    long timeoutInMillisecond =
        System.currentTimeMillis() + simRestrictionConfig.getRetryIntervalMillis();
    alarmManager.set(AlarmManager.RTC, timeoutInMillisecond, alarmIntent);
  }

  @Override
  public boolean shouldPauseForManualMode(boolean shouldPause, String ssid) {
    // The permission result is stored first so the canGetSsid read below reflects the current
    // state.
    manualMode.preferences.putBoolean(MelvinorPreference.MANUAL_MODE_CAN_GET_SSIDS,
        WifiUtils.hasWifiPermissions(context));
    if (wifiConnected && manualMode.isAutoProtectionEnabled()) {
      // A one-shot fake SSID skips pausing.
      if (manualMode.networkController.getBooleanValue("__ONESHOT_FAKESSID__", true)) {
        AutoProtectionController.logger.warn("ManualMode: not pausing to use one-shot fake SSID");
        if((NetworkTrafficRedirectingState) manualMode.stateSupplier.func(null) == NetworkTrafficRedirectingState.STARTED) {
          manualMode.networkController.putCredentials("__ONESHOT_FAKESSID__", WifiSecurityType.SECURED.toString(), false);
        }
        shouldPause = false;
      } else {
        String manuallySecuredSsid = manualMode.networkController.getServerUrl();
        boolean canGetSsid = manualMode.preferences.getBoolean(MelvinorPreference.MANUAL_MODE_CAN_GET_SSIDS);
        // When SSIDs are readable but none was secured manually, the service pauses without
        // clearing anything.
        if (canGetSsid && manuallySecuredSsid.length() == 0) {
          AutoProtectionController.logger.debug("ManualMode: pausing due to manuallySecuredSsid={}, canGetSSIDs={}",
              manuallySecuredSsid, canGetSsid);
          shouldPause = true;
        }
        else if (!ssid.equalsIgnoreCase(manuallySecuredSsid != null ? manuallySecuredSsid : "")) {
          AutoProtectionController.logger.warn("ManualMode: pausing due to different SSID previous: {}, new: {}", manualMode.networkController.getServerUrl(), ssid);
          AutoProtectionController.logger.warn("ManualMode: clearing ssid");
          manualMode.clearCurrentNetwork();
          shouldPause = true;
        }
        else if (manualMode.networkController.getNextRunTime()  > 0 && System.currentTimeMillis() - manualMode.networkController.getNextRunTime() > manualMode.networkController.getLastSentTime()) {
          AutoProtectionController.logger.warn("ManualMode: pausing due to exceeding threshold, reset SSID");
          manualMode.clearCurrentNetwork();
          shouldPause = true;
        } else {
          AutoProtectionController.logger.warn("ManualMode: do not pause due to logical session period not exceeded");
        }
      }
    }
    return shouldPause;
  }

  @Override
  public boolean isServiceRestricted() {
    if(isValroVoBlocked()) {
      return true;
    }
    else {
      SimRestrictionConfig simRestrictionConfig =
          MoboConfigInstance.get().getGlobal().getSimRestrictionConfig();

      // On API 26 and above a SIM restriction requires READ_PHONE_STATE; without it the service
      // counts as restricted.
      if (simRestrictionConfig != null && simRestrictionConfig.hasRestriction()
          && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (!CacheUtilities.hasReadPhoneStatePermission(context)) {
          logRestriction("", "");
          return true;
        }
      }
      return super.isServiceRestricted();
    }
  }

  public void cancelNotification(Context context) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification id 1988 must match the id used when the notification was posted.
    notificationManager.cancel(1988);
  }


  public void launchIntentService(Class<?> service ,Constants.StateChangeReason newState){
    LOG.warn("launchValroVoIntentService: " + newState);
    Intent cmd = new Intent(context, service)
        .putExtra("extraInfo", newState.ordinal());
    ServiceStarter.startServiceSafely(context, cmd, backgroundLimits, serviceDescriptor, true);
  }




  @Override
  public void fetchConnectionStatus(final Callback<Boolean> callback) {
    // Connected wifi is always reported as unrestricted without asking the cell check.
    if (ConnectivityUtils.isWifiConnected(context)) {
      callback.callback(Boolean.FALSE);
    }
    else {
      ConnectivityUtils.checkCellBlocked(context, callback, ServerHolder.instance);
    }
  }

  @Override
  public void onDisconnected(Object networkTrafficRedirectingState) {

    super.onDisconnected(networkTrafficRedirectingState);


    // Log disconnection time on manual mode only.
    if (!wifiConnected) {
      manualMode.onDisconnect();
    }

    // cancel the notification when wifi is disabled, wifi is connected or airplane mode is on
    if(!ConnectivityUtils.isWifiEnabled(context) ||
        ConnectivityUtils.isWifiConnected(context) || ConnectivityUtils.isAirplaneModeOn(context)) {
      cancelNotification(context);
    }
  }
}
