/*
 * Requests VPN permission, drives the caching service and handles open-Wi-Fi heads-up notification
 * taps on top of ProxyHandler. The static helpers call BaseVpnCacheService.prepareVpn. A null
 * intent means consent already exists, which records HASVPN and sends command 114. A non-null
 * intent is passed to a prompt activity, throttled by the shared static lastVpnPromptTime and the
 * user-cancelled preference. Instance overrides turn lifecycle events into numeric service
 * commands or package broadcasts. onIntentReceived either connects to a tapped open SSID, opens
 * the system Wi-Fi picker, or stores an ignored SSID.
 */
package app.wifi.vpn.prompt;

import app.account.match.AccountMatcher;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.app.wifisecurity.ValroVoHeadsUpNotificationBroadcastReceiver;
import com.velledex.cacheengine.app.wifisecurity.ValroVoIntentService;
import com.velledex.cacheengine.manager.BaseServiceManagerState;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.cacheengine.vpn.VpnRunningException;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Constants;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.cache.manager.ClientControl;
import app.cache.manager.NetworkState;
import app.cache.manager.PrivacyToggle;
import app.cache.manager.ProxyHandler;
import app.di.WifiReportUtils;
import app.di.WifiUtils;
import app.lifecycle.ConnectivityUtils;
import app.lifecycle.ServiceStarter;
import app.lifecycle.NotificationOverlayManager;
import app.preferences.PreferenceService;
import app.util.text.TextBuilders;

import org.slf4j.Logger;

import java.util.List;

public abstract class WifiBoostVpnHandler extends ProxyHandler
{

  public static final Logger LOG = MoboLogger.INSTANCE.getLogger(WifiBoostVpnHandler.class.getSimpleName());

  /**
   * Static final, so it is read from the global config once, when the class is initialized.
   */
  public static final long DELAY_FOR_VPN_PROMPT_MS = MoboConfigInstance.get().getGlobal().getDelayForShowingVpnPromptMs();

  // guards against multiple VPN prompts
  public static long lastVpnPromptTime = 0L;

  /**
   * Wall-clock milliseconds of the last open-SSID tap that onIntentReceived acted on while Wi-Fi
   * was disconnected.
   */
  public long lastScanTime = 0L;

  protected WifiBoostVpnHandler()
  {
    // Passes null for every superclass constructor argument, so the inherited fields used below
    // (context, preferences, serviceDescriptor and others) are not supplied by this constructor.
    super(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
  }

  /**
   * Checks VPN permission without prompting user
   * 
   * @return returns true if prepared
   */
  public static boolean isVpnPrepared(Context context, ClientControl cc)
  {
    Intent vpnIntent = null;
    try
    {
      vpnIntent = BaseVpnCacheService.prepareVpn(context, cc.getRedirectState(), true);
    }
    catch (VpnRunningException e)
    {
      LOG.error("error " + e);
    }
    // A null intent means no consent is needed. A VpnRunningException also leaves it null, so that
    // case is reported as prepared.
    return vpnIntent != null ? false : true;
  }

  public static void promptVpnOnResume(BaseServiceManagerState.Status managerState, PreferenceService preferences, Context context, ServiceDescriptor serviceDescriptor, NetworkTrafficRedirectingState trafficRedirectingState)
  {
    // Prompts only when the state is non-null and active, the resume-prompt config flag is on, and
    // HASVPN is still false.
    if (managerState != null && managerState.isActive())
    {
      if (MoboConfigInstance.get().getGlobal().isVpnResumePermissionPrompt() 
          && !preferences.getBoolean(MelvinorPreference.HASVPN))
      {
        LOG.warn("Resuming, prompting for VPN");
        WifiBoostVpnHandler.promptVpnEnable(context, serviceDescriptor.getServiceClass(), preferences, trafficRedirectingState);
      }
    }
  }

  /**
   * @param vpnActivity Optional param. If non-null, then prompt user for VPN.
   */
  public static void resumeCaching(Context context, 
      Class<?> vpnActivity, 
      PreferenceService prefs,
      NetworkTrafficRedirectingState trafficRedirectingState,
      ServiceDescriptor serviceDescriptor,
      PrivacyToggle privacyToggle)
  {
    Intent serviceIntent = new Intent(context, serviceDescriptor.getTaskClass());
    ServiceStarter.startServiceSafely(context, serviceIntent, privacyToggle, serviceDescriptor, false);
    // Either way command 114 follows once permission exists. promptVpnEnable sends it itself when
    // prepareVpn returns null, and otherwise launches the prompt activity instead.
    if (vpnActivity != null)
    {
      LOG.warn("resumingCachingImpl prompting for VPN");
      promptVpnEnable(context, vpnActivity, prefs, trafficRedirectingState);
    }
    else
    {
      ServiceManager.sendCommand(context, 114);
    }

  }

  public static void sendSsidCommand(Context context, String ssid)
  {
    // The SSID travels in the "string" extra alongside command 113.
    Intent commandIntent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 113).putExtra("string", ssid);
    TextBuilders.sendPackageBroadcast(context, commandIntent, commandIntent);
  }

  public static void sendHeadsUpCommand(Context context, boolean headsUpNotificationEnabled, boolean cancelNotification)
  {
    Intent commandIntent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 113);
    // Extra mapping: enabled and cancel gives 127, enabled only gives 114, cancel only gives 128.
    // When both are false, the broadcast carries no "int" extra at all.
    if (headsUpNotificationEnabled)
    {
      commandIntent.putExtra("int", cancelNotification ? 127 : 114);
    }
    else if (cancelNotification)
    {
      commandIntent.putExtra("int", 128);
    }
    TextBuilders.sendPackageBroadcast(context, commandIntent, commandIntent);
  }

  public static void promptVpnEnable(Context context, Class<?> activityToStart, PreferenceService prefs, NetworkTrafficRedirectingState trafficRedirectingState)
  {
    Intent vpnIntent = null;
    try
    {
      vpnIntent = BaseVpnCacheService.prepareVpn(context, trafficRedirectingState);
    }
    catch (VpnRunningException e)
    {
      LOG.error("error " + e);
      // On this exception nothing else happens: no prompt, no HASVPN change and no command.
      return;
    }

    if (vpnIntent != null)
    {
      // only prompt again once the delay since the last prompt has passed
      long curTime = System.currentTimeMillis();
      boolean shouldPrompt = false;
      // Example: with a 5000 ms delay and a last prompt at 10000, a call at 14000 gives 4000,
      // which is not above 5000, so there is no prompt. A call at 15001 prompts and stores 15001.
      // The timestamp is stored even when VPN_USER_CANCELLED then suppresses the launch, so a
      // suppressed call still restarts the window.
      if (curTime - lastVpnPromptTime > DELAY_FOR_VPN_PROMPT_MS)
      {
        lastVpnPromptTime = curTime;
        shouldPrompt = true;
      }

      if (shouldPrompt && !prefs.getBoolean(MelvinorPreference.VPN_USER_CANCELLED))
      {
        LOG.error("startActivityToEnableVpn: launching VPN prompt activity");

        Intent loadActivityIntent = new Intent(context, activityToStart);
        // NEW_TASK is required by Android when starting an activity from a non-Activity context.
        loadActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loadActivityIntent.putExtra("enable_and_close", true);
        loadActivityIntent.putExtra("force_check_vpn", true);
        // pass vpn prepare intent to the launching activity
        loadActivityIntent.putExtra("vpn_intent", vpnIntent);
        context.startActivity(loadActivityIntent);
      }
    }
    else
    {
      LOG.warn("VPN already prepared, calling VPN_RESUME");
      // The prepared path records consent so that promptVpnOnResume stops prompting.
      prefs.putBoolean(MelvinorPreference.HASVPN, true);
      ServiceManager.sendCommand(context, 114);
    }

  }

  @Override
  public void onDisconnected(Object object)
  {
    // reset user-cancelled flag for VPN permission
    preferences.putBoolean(MelvinorPreference.VPN_USER_CANCELLED, false);
    // reset for faster VPN prompt
    lastVpnPromptTime = 0;
    // Both resets come before the superclass handling. Zeroing lastVpnPromptTime lets the next
    // promptVpnEnable pass the delay check immediately.
    super.onDisconnected(object);

    ConnectionType type = this.securityState.currentType;
    // Only while redirecting is a broadcast sent to cancel the heads-up notification.
    if (this.redirecting)
    {
      Intent promptBroadcast = new Intent();
      promptBroadcast.setAction("com.velledex.cacheengine.CANCEL_MOBO_HEADSUP_NOTIFICATION");
      AccountMatcher.sendBroadcast(context, promptBroadcast);
    }
  }

  public void onIntentReceived(Object intentObject)
  {
    Intent intent = (Intent)intentObject;
    // Type 1988 matches the notification id that cancelNotification removes. Every other intent
    // takes the else branch, which cancels id 1987.
    if (intent.getIntExtra("com.velledex.cacheengine.EXTRA_HEADS_UP_NOTIFICATION_TYPE", 0)  == 1988)
    {
      // If an open SSID is present but Wi-Fi is already connected, control falls to the
      // ignored-SSID check instead, and the notification is still cancelled.
      if (intent.getStringExtra("com.velledex.cacheengine.EXTRA_OPEN_SSID") != null 
          && !ConnectivityUtils.isWifiConnected(context))
      {
        lastScanTime = System.currentTimeMillis();
        if (!ConnectivityUtils.isWifiEnabled(context))
        {
          try
          {
            // A failure to enable Wi-Fi is only logged, and the connect attempt continues.
            ConnectivityUtils.resetWifi(context, false);
            LOG.warn("WIFIBOOSTSCAN: enabling wifi");
          }
          catch(Exception e)
          {
            LOG.warn("Unable to enable wifi");
          }
        }
        // This fixed value marks several open networks, so the user picks one in the system Wi-Fi
        // picker.
        if (intent.getStringExtra("com.velledex.cacheengine.EXTRA_OPEN_SSID").equals("com.velledex.cacheengine.EXTRA_MUTIPLE_OPEN_SSID"))
        {
          LOG.warn("WIFIBOOSTSCAN: multiple open ssids detected");
          Intent newPickIntent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
          newPickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(newPickIntent);

        }
        else
        {
          // add SSID to list of users' preferred wifi networks
          String connectConfirmation = MoboConfigInstance.get().getGlobal().getOpenWifiDetectionConfig().getConnectConfirmation();
          String ssidName = intent.getStringExtra("com.velledex.cacheengine.EXTRA_OPEN_SSID");
          // Replaces every ${SSID} in the template. Example: for SSID Cafe, a template "Joining
          // ${SSID}" becomes "Joining Cafe Wi-Fi" when isNonWifiSsid is true, and "Joining Cafe."
          // otherwise.
          String localConnectConfirmation = connectConfirmation.replace("${SSID}", TextBuilders.newStringBuilder(ssidName)
              .append(WifiReportUtils.isNonWifiSsid(ssidName) ? " Wi-Fi" : ".")
              .toString());
          String openSsid = intent.getStringExtra("com.velledex.cacheengine.EXTRA_OPEN_SSID");
          if (!ConnectivityUtils.isWifiConnected(context))
          {
            new NotificationOverlayManager(context, preferences);
            NotificationOverlayManager.showToast(context, localConnectConfirmation, 1);
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int networkId;
            // Without Wi-Fi permissions the lookup is skipped and the network is always added as
            // new.
            if (WifiUtils.hasWifiPermissions(context))
            {
              networkId = -1;
              // reuse an already configured network with this SSID
              List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
              if (configuredNetworks != null)
              for (WifiConfiguration configuration : configuredNetworks)
              {
                String configuredSsid = configuration.SSID;
                // WifiConfiguration.SSID holds names in double quotes, so Cafe is matched against
                // "\"Cafe\"". The loop never breaks, so every matching entry is enabled and the
                // last match's id is kept.
                if (configuredSsid != null && configuredSsid.equals("\"" + openSsid + "\""))
                {
                  networkId = configuration.networkId;
                  wifiManager.enableNetwork(networkId, true);
                  wifiManager.reconnect();
                }
              }
            }
            else
            {
              networkId = -1;
            }
            // Still -1 when no configured network matched or permissions were missing.
            if (networkId == -1)
            {
              // add the SSID as an open network
              WifiConfiguration configuration = new WifiConfiguration();
              configuration.SSID = TextBuilders.concatThreeStrings("\"", openSsid, "\"");
              // KeyMgmt.NONE configures an open network with no passphrase.
              configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
              int addedNetworkId = wifiManager.addNetwork(configuration);
              // addNetwork returns -1 on failure, so only a non-negative id is enabled.
              if (addedNetworkId > -1)
              {
                WifiUtils.LOG.warn("WIFIBOOSTSCAN: SSID: {} added to network as: {}", openSsid, Integer.valueOf(addedNetworkId));
                wifiManager.enableNetwork(addedNetworkId, true);
                wifiManager.reconnect();
              }
              else
              {
                WifiUtils.LOG.warn("WIFIBOOSTSCAN: Failed to add to network");
              }
            }
          }
        }
      }
      else if (intent.getStringExtra("com.velledex.cacheengine.EXTRA_IGNORED_SSID") != null)
      {
        String ssidName = intent.getStringExtra("com.velledex.cacheengine.EXTRA_IGNORED_SSID");
        LOG.warn("WIFIBOOSTSCAN: adding {} to ignore list", ssidName);
        stringUtils.setIgnoredSsid(intent.getStringExtra("com.velledex.cacheengine.EXTRA_IGNORED_SSID"));
      }
      // Runs for every type-1988 intent, whichever branch was taken above.
      cancelNotification(context);
    }
    else
    {
      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      nm.cancel(1987);

      if (intent.getBooleanExtra("extra_launch_activity", false))
      {
        boolean previouslyEnabledVpn = preferences.getBoolean(MelvinorPreference.HASVPN);

        // The test is false only when HASVPN is false and ENABLED is already true, so ENABLED ends
        // up true in every case.
        if (previouslyEnabledVpn || !preferences.getBoolean(MelvinorPreference.ENABLED))
        {
          preferences.putBoolean(MelvinorPreference.ENABLED, true);
        }

        // Without recorded VPN consent, the handler activity is opened on a cleared task with
        // enable_and_close set.
        if (!previouslyEnabledVpn)
        {
          Intent loadActivityIntent = new Intent(context, serviceDescriptor.getHandlerClass());
          loadActivityIntent.putExtra("enable_and_close", true);
          loadActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          context.startActivity(loadActivityIntent);
        }
      }
    }
  }

  public void onResume()
  {
    // The inherited cacheHandler and lastDisconnectReason fill the manager-state and
    // redirect-state parameters.
    promptVpnOnResume(cacheHandler, preferences, context, serviceDescriptor, lastDisconnectReason);  
  }

  @Override
  public void startService()
  {
    // Start service to run VPN 
    Intent svc = new Intent(context, serviceDescriptor.getTaskClass());
    // backgroundLimits fills the PrivacyToggle parameter. Command 111 follows the service start,
    // as in VpnPromptHelper.
    ServiceStarter.startServiceSafely(context, svc, backgroundLimits, serviceDescriptor, false);
    ServiceManager.sendCommand(context, 111);
  }

  @Override
  public void cancelNotification(Context context)
  {
    // The stored open-Wi-Fi SSID and time are cleared before notification 1988 is cancelled. Here
    // context is the parameter, which shadows the inherited field.
    preferences.putLong(MelvinorPreference.BOOST_OPEN_WIFI_NOTIFICATION_TIME, 0l);
    preferences.putString(MelvinorPreference.BOOST_OPEN_WIFI_SSID, "");
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancel(1988);
  }

  @Override
  public void onNetworkPolled(NetworkState networkState, boolean showHeadsUp)
  {
    // Only acts when a heads-up is due, cancelling any pending one first.
    if (showHeadsUp)
    {
      // Cancel any odd, pending prompt notification.
      LOG.warn("onSsidChangedAfterPollingNetwork: cancelHeadsUpNotification");
      ValroVoHeadsUpNotificationBroadcastReceiver.cancelHeadsUp(context, false, stringUtils, apnConfig.getHeadsUpReceiver());
    }
  }

  @Override
  public void stopService()
  {
    ServiceManager.sendCommand(context, 112);
  }

  public void onVpnReset()
  {
    ServiceManager.sendCommand(context, 515);
  }

  public void onCleanup()
  {
    throw new NullPointerException();
  }

  @Override
  public void onStateChanged(Constants.StateChangeReason state)
  {
    // Every state change is handed to ValroVoIntentService together with its reason.
    launchIntentService(ValroVoIntentService.class, state);
  }

  public boolean isVpnActive()
  {
    throw new NullPointerException();
  }

  @Override
  public Class<?> getServiceClass()
  {
    return com.velledex.cacheengine.vpn.VpnCacheService.class;
  }

  @Override
  public void resumeIfActive()
  {
    // The prompt activity is passed only when the resume-prompt config flag is set. Otherwise null
    // makes resumeCaching send command 114 directly.
    WifiBoostVpnHandler.resumeCaching(context, 
        MoboConfigInstance.get().getGlobal().getVpn().shouldPromptVpnPermissionOnResume() ? serviceDescriptor.getServiceClass() : null, 
        preferences,
        lastDisconnectReason,
        serviceDescriptor,
        backgroundLimits);
  }

  @Override
  public void stopActiveService(Constants.StateChangeReason state)
  {
    // Example: isOn true, isWorking false and reason SETTINGS_CHANGE give cancel true, so the
    // broadcast carries 127.
    WifiBoostVpnHandler.sendHeadsUpCommand(context, isOn, isWorking || state == Constants.StateChangeReason.SETTINGS_CHANGE);
  }

  @Override
  public void sendCommand(String ssid)
  {
    // Forwards the SSID as a command-113 package broadcast.
    WifiBoostVpnHandler.sendSsidCommand(context, ssid);
  }

}
