package com.velledex.cacheengine.manager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.WifiScanResults;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Constants.StateChangeReason;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.lifecycle.ConnectivityUtils;
import app.lifecycle.ForegroundServiceHelper;
import app.lifecycle.ServiceStarter;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.timing.ShutdownTimeHistory;
import app.cache.manager.PrivacyToggle;
import app.cache.manager.FcmTokenTask;
import app.cache.manager.WifiBondingManager;
import app.cache.manager.ClientControl;
import app.network.captiveprobe.SessionListener;
import app.account.ServiceDescriptor;
import app.di.AppSubcomponent;
import agent.console.ControlMessageSender;

import javax.inject.Inject;

import org.slf4j.Logger;

public class ServiceManagerIntentService extends IntentService {
  public static final Logger logger = MoboLogger.INSTANCE.getLogger(ServiceManagerIntentService.class.getSimpleName());
  
  public static long lastVpnDisconnectTime = 0;
  public static long vpnDisconnectIntervalMillis = 60 * 1000;
  
  public Context instanceContext;

  @Inject public ClientControl serviceController;
  @Inject public PreferenceService preferences;
  @Inject public PrivacyToggle networkHelper;
  @Inject public ServiceDescriptor serviceLauncher;
  @Inject public NetworkPolicy connectivityMonitor;
  @Inject public ControlMessageSender trafficHelper;
  @Inject public ClientController clientController;
  @Inject public SessionListener vpnController;
  public ForegroundServiceHelper lifecycleHelper;

  public ServiceManagerIntentService() {
    // Used to name the worker thread, important only for debugging.
    super(ServiceManagerIntentService.class.getSimpleName());
  }

  @Override
  public Context getApplicationContext() {
    if (instanceContext != null) { return instanceContext; }
    return super.getApplicationContext();
  }
  
  @Override
  public void onCreate() {
    final Context c = getApplicationContext();
    super.onCreate();
    instanceContext = c;
    logger.debug("SVC: onCreate, context: {} id: {} contextID: {}", c.getClass(), System.identityHashCode(this), System.identityHashCode(c));
    lifecycleHelper = new ForegroundServiceHelper(this);
    lifecycleHelper.startForegroundWithoutIntent();
    ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).getComponent()).injectServiceManagerService(this);
  }

  @Override
  public void onHandleIntent(Intent intent) {
    logger.warn("onHandleIntent");
    
    lifecycleHelper.handleIntent(intent);
    
    if (intent == null)
      return;

    final Intent nestedIntent = intent.getParcelableExtra("nestedIntent");
    if (nestedIntent == null)
      return;
    
    final String action = nestedIntent.getAction();
    logger.info("Action: {}", action);
    if (nestedIntent.getAction().equals("com.velledex.cacheengine.CANCEL_MOBO_HEADSUP_NOTIFICATION")) {
      serviceController.onDetach(nestedIntent);
    } else if (ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED.equals(action)) {
      serviceController.stopService();
    } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
        || WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)
        || WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)
        || WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
        || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
      
      NetworkInfo networkInfo = nestedIntent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
      ConnectivityUtils.logNetworkInfo(true, "conn change", getApplicationContext(), networkInfo);
      
      boolean abortStart = false;
      if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_VPN) {
        if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
          if (lastVpnDisconnectTime == 0) {
            logger.warn("Unexpected VPN disconnect {}", networkInfo);
            lastVpnDisconnectTime = System.currentTimeMillis();
          } else if ((System.currentTimeMillis() - lastVpnDisconnectTime) < vpnDisconnectIntervalMillis) {
            logger.debug("Ignoring excessive VPN disconnect {}", networkInfo);
            abortStart = true;
          } else {
            lastVpnDisconnectTime = 0;
          }
        }
      }

      // make sure we're not flaming
      if (!abortStart && ShutdownTimeHistory.isExceedMaxShutdownFrequency(preferences, MoboConfigInstance.get().getGlobal())) {
        logger.warn("exceedMaxShutdownFrequency !start");
        abortStart = true;
      }

      if (abortStart) { return; }

      if (vpnController instanceof WifiBondingManager) {
        WifiBondingManager.BondingListener l = ((WifiBondingManager)vpnController).bondingListener;
        if (l != null) {
          BaseVpnCacheService.BondingCallback callback = (BaseVpnCacheService.BondingCallback)l;
          if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            if (networkInfo.isConnected()) {
              Network wifiNetwork = ((WifiBondingManager)callback.bondingManager.pathManager).getNetwork(ConnectionType.WIFI);
              if (wifiNetwork != null) {
                BaseVpnCacheService.LOGGER.warn("Setting underlying network to WIFI {}", wifiNetwork);
                callback.bondingManager.setUnderlyingNetworks(new Network[] { wifiNetwork });
              } else {
                BaseVpnCacheService.LOGGER.warn("Can't set underlying network to WIFI");
              }
            } else {
              BaseVpnCacheService.LOGGER.warn("Setting underlying network to null");
              callback.bondingManager.setUnderlyingNetworks(null);
            }
          }
        }
      }
      
      serviceController.onAttach(nestedIntent);
    } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action)) {
      int command = nestedIntent.getIntExtra("command", 500);
      logger.warn("Command: {}", command);
      
      if (command == 513) {
        vpnController.setCacheable(true);
      } else if (command == 512) {
        vpnController.setCacheable(false);
      } else if (command == 500) {
        serviceController.resetState();
      } else if (command == 501) {
        serviceController.refresh();
      } else if (command == 16) {
        serviceController.onAttach(null);
        int mode = nestedIntent.getIntExtra("int", 1);
        if (mode == 0) {
          if (WifiScanResults.INSTANCE.canTryDangerousPermissionOperation() == false) {
            WifiScanResults.INSTANCE.setTryDangerousPermissionOperation(true);
          }
        }
      } else if (command == 502) {
        Context ctx = getApplicationContext();
        if (preferences.getBoolean(MelvinorPreference.ENABLED)) {
          logger.warn("startService: enabled, starting service");
          Intent serviceIntent = new Intent(ctx, serviceController.getServiceClass());
          ServiceStarter.startServiceSafely(ctx, serviceIntent, networkHelper, serviceLauncher, false);
        } else { 
          logger.warn("startService: Not enabled, not starting service");
        }
      } else if (command == 122) {
        serviceController.setEnabled(true);
      } else if (command == 123) {
        serviceController.setEnabled(false);
      }
      else if(command == 125) {
        serviceController.setRedirecting(true);
      } else if(command == 126) {
        serviceController.setRedirecting(false);
      }
      else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action) && command == 118) {
        serviceController.setAllowed(true);
      } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action) && command == 116) {
        String pause = nestedIntent.getStringExtra("string");
        if (pause != null) {
          logger.warn("Pausing for f/g app: {}", pause);
          preferences.putString(MelvinorPreference.PAUSE_APP, pause);
          serviceController.shouldRedirect(StateChangeReason.APPS_CHANGED);
        } else {
          logger.warn("INCOMPATIBLE_FOREGROUND_APP: No pausing app specified");
        }
      } else if (command == 400) { 
        serviceController.updateRedirectState(NetworkTrafficRedirectingState.STARTING); 
        serviceController.shouldRedirect(StateChangeReason.DCP_CHANGE); 
      }
      else if (command == 505) {
        String token =
            nestedIntent.getStringExtra(MelvinorPreference.FCM_TOKEN.getKey());
        new Thread(new FcmTokenTask(this, token)).start();
      } else if (command == 509) {
          serviceController.shouldRedirect(StateChangeReason.APP_PERMISSIONS_CHANGE);
      } else if (command == 510) {
          serviceController.shouldRedirect(StateChangeReason.SERVICE_CHANGE);
      } else if (command == 516) {
        NetworkInfo networkInfo = nestedIntent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo == null) {
          try {
            ConnectivityUtils.ensureConnectivityManager(getApplicationContext());
            networkInfo = ConnectivityUtils.connectivityManager.getActiveNetworkInfo();
          } catch (NotFoundException e) {
          }
        }

        if (networkInfo == null) {
          logger.warn("No network: intent={}", nestedIntent);
        } else {
          ConnectivityUtils.logNetworkInfo(true, "Refresh", getApplicationContext(), networkInfo);
        }

        Intent refreshNetworkIntent = new Intent();
        if (networkInfo != null) {
          refreshNetworkIntent.putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo);
        }
        serviceController.onAttach(refreshNetworkIntent);
      }
    } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
      final int state = nestedIntent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
      
      // State value ranges from 0-3 for enablement and disablement, adding 10
      // for softap mode, hence the integer magic value of 10.
      boolean softapMode = (WifiManager.WIFI_STATE_ENABLED == (state % 10));
      logger.warn("Wifi state changed: {} wifiManager.isWifiAP={}", state, softapMode);
      serviceController.setTethering(softapMode);
    } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
      serviceController.reset();
    }
  }
}
