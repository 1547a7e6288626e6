package app.cache.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.velledex.cacheengine.CacheUtilities;

import app.di.WifiUtils;
import app.preferences.Callback;
import app.proxy.ApnProxyHelper;
import app.proxy.GlobalProxyHandler;
import app.proxy.ProxyHelper;
import app.proxy.ProxyHelperBase;
import app.proxy.ProxyResult;
import app.proxy.WifiProxyHelper;

import java.util.List;

public class WifiProxyManager extends HeartbeatService {

  public final ProxyHelper wifiProxyHelper = new WifiProxyHelper();

  public WifiProxyManager(String agentName) {
    super(agentName);
  }

  @Override
  public void start(Context context, final Callback<Boolean> callback) {
    // The callbacks are expected to run synchronously; the array holds the result so it can be
    // read right after configure returns.
    final boolean[] valueOut = new boolean[]{false};
    final SharedPreferences preferences =
        context.getSharedPreferences(agentName, Context.MODE_PRIVATE);
    int port = getPort(preferences);
    // Committed synchronously before the proxy is torn down, so the stored flag is already off if
    // teardown fails.
    preferences.edit().putBoolean("proxyEnabled", false).commit();
    configure(context, port, new Callback<Boolean>() {
      @Override public void callback(Boolean param) {
        valueOut[0] = param;
      }
    });
    if (!valueOut[0]) {
      logger.error("Can't unset proxy");
    }
    callback.callback(valueOut[0]);
  }

  @Override
  public void configure(Context context, int port, Callback<Boolean> callback) {
    final SharedPreferences preferences =
        context.getSharedPreferences(agentName, Context.MODE_PRIVATE);
    // useGlobal defaults to true, so the global helper is used unless the preference is explicitly
    // false.
    boolean useGlobal = preferences.getBoolean("useGlobal", true);
    if (useGlobal) {
      ProxyResult valueHelper = createProxyHelper().disableProxy(context);
      if (!valueHelper.success) {
        logger.error(valueHelper.message);
      }
      preferences.edit().putBoolean("proxyAlive", false).commit();
      callback.callback(valueHelper.success);
    } else {
      boolean apnEnable = false;
      ApnProxyHelper apnProxyHelper = new ApnProxyHelper();
      try {
        // Disabling the APN proxy can throw SecurityException; apnAttempt is reset only when it
        // succeeds.
        logger.debug("disableProxy: " + apnProxyHelper.disableProxy(context));
        preferences.edit().putBoolean("apnAttempt", false).commit();
        apnEnable = true;
      } catch (SecurityException e) {
        logger.error("Not allowed to disable apn proxy");
      }
      boolean wifiEnable = isEnabled(context, port);
      // proxyAlive is cleared if either the APN or the wifi teardown succeeded.
      if (apnEnable || wifiEnable) {
        preferences.edit().putBoolean("proxyAlive", false).commit();
      }
      callback.callback(apnEnable || wifiEnable);
    }
  }

  @Override public boolean isEnabled(final Context context, final int port) {
    if (wifiProxyHelper != null) {
      Context c = context.getApplicationContext();
      WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
      if (wifiManager.isWifiEnabled()) {
        if (!WifiUtils.hasWifiPermissions(context)) {
          return false;
        }
        List<WifiConfiguration> configurationList = wifiProxyHelper.getConfiguredNetworks(wifiManager);
        if (configurationList == null) {
          return false;
        }
        boolean wifi0Enabled = false;
        for (WifiConfiguration config : configurationList) {
          if (wifiProxyHelper.isProxyMatch(config, "127.0.0.1", port)) {
            // A null host and port 0 clear the proxy from the configuration.
            ProxyResult proxyResult = wifiProxyHelper.applyProxy(config, null, 0, null);
            if (proxyResult.success) {
              boolean saveResult = wifiProxyHelper.saveConfiguration(wifiManager, config);
              if (!saveResult) {
                logger.error("Can't save config " + config.SSID);
                // A configuration that cannot be saved does not count toward the reconnect.
                continue;
              }
              wifi0Enabled = true;
            } else {
              logger.error("Can't set proxy " + config.SSID);
            }
          }
        }
        if (wifi0Enabled) {
          if (!wifiProxyHelper.reconnect(wifiManager)) {
            logger.error("Can't reconnect");
            return false;
          }
        }
        logger.info("Wifi proxy unset from acme");
      }
      return true;
    }
    return false;
  }

  @Override
  public void register(Context context, int port, String localIpAddress, Callback<Boolean> callback) {
    final boolean[] connected = new boolean[]{false};

    final SharedPreferences preferences =
        context.getSharedPreferences(agentName, Context.MODE_PRIVATE);

    preferences.edit().putBoolean("proxyEnabled", true).commit();
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // getNetworkInfo can return null for TYPE_WIFI on devices without wifi, which would throw
    // here.
    boolean active = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    enableWifiProxy(context, port,localIpAddress, active, new Callback<Boolean>() {
      @Override public void callback(Boolean param) {
        connected[0] = param;
        if (!connected[0]) {
          logger.error("Proxy not enabled");
        }
      }
    });
    // Reports the value the callback set, so an asynchronous callback would still leave false
    // here.
    callback.callback(connected[0]);
  }

  @Override
  public String getStatus(Context context) {
    StringBuilder sb = new StringBuilder();
    sb.append("PROXY did not respond, disabling proxy...\n");
    sb.append(CacheUtilities.getPhoneStatus(context, new ApnProxyHelper(), wifiProxyHelper));
    return sb.toString();
  }

  public ProxyHelperBase createProxyHelper() {
    return new GlobalProxyHandler();
  }

  @Override
  public String getKey(SharedPreferences preferences) {
    return "http://" + "127.0.0.1" + ":" + getPort(preferences);
  }

  public void enableWifiProxy(final Context context, final int port, String locationValue, boolean connected,
      final Callback<Boolean> callback) {
    boolean valueOut = false;
    final SharedPreferences preferences =
        context.getSharedPreferences(agentName, Context.MODE_PRIVATE);
    boolean useGlobal = preferences.getBoolean("useGlobal", true);
    if (useGlobal) {
      ProxyResult valueHelper =
          createProxyHelper().enableProxy(context, "127.0.0.1", port,locationValue);
      if (logger.isDebugEnabled()) {
        logger.debug(valueHelper.message);
      }
      callback.callback(valueHelper.success);
    } else {
      boolean apnEnabled = false;
      try {
        // apnAttempt marks that a previous call set the APN proxy; on a repeat call the message
        // shows whether the setting persisted.
        boolean apnAttempt = preferences.getBoolean("apnAttempt", false);
        ProxyResult apnResult = new ApnProxyHelper().enableProxy(context, "127.0.0.1", port,locationValue);
        if (logger.isDebugEnabled()) {
          logger.debug(apnResult.message);
        }
        apnEnabled = apnResult.success;
        if (apnEnabled) {
          if (apnAttempt) {
            if (apnResult.message.startsWith("Proxy already set: ")) {
              preferences.edit().putBoolean("apnAttempt", false).commit();
              // Both branches back off to 900000 ms, which is 15 minutes; only the "already set"
              // branch also clears the attempt flag.
              interval = 900000L;
            } else {
              logger.warn("APN settings didn't stick, backing off to 900000");
              interval = 900000L;
            }
          } else {
            if (apnResult.message.startsWith("Proxy set: ")) {
              preferences.edit().putBoolean("apnAttempt", true).commit();
            }
          }
        } else {
          interval = 900000L;
        }
      } catch (SecurityException e) {
        logger.error("Not allowed to enable apn proxy");
      }
      boolean wifiEnable = false;
      if (wifiProxyHelper != null) {
        wifiEnable = true;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled() || connected) {
          int networkId = wifiProxyHelper.getNetworkId(wifiManager);
          int retryLimit = 3;
          // At most two extra lookups, about one second apart, and only while connected. For
          // example -1, -1, -1 gives up after roughly two seconds.
          while (retryLimit > 1 && networkId == -1 && connected) {
            retryLimit--;
            if (logger.isDebugEnabled()) {
              logger.debug("Wifi not connected, retrying " + retryLimit);
            }
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
              logger.debug(e.getMessage());
            }
            networkId = wifiProxyHelper.getNetworkId(wifiManager);
          }
          // When wifi is merely enabled but not connected, a missing network id still proceeds
          // without counting as a failure.
          if (networkId == -1 && connected) {
            if (logger.isDebugEnabled()) {
              logger.debug("No wifi config found");
            }
            wifiEnable = false;
          } else {
            boolean changed = false;
            // the current network already uses the proxy, nothing to reconnect
            boolean alreadySet = false;
            if (WifiUtils.hasWifiPermissions(context)) {
              List<WifiConfiguration> configurationList = wifiProxyHelper.getConfiguredNetworks(wifiManager);
              if (configurationList != null) {
                for (WifiConfiguration config : configurationList) {
                  if (networkId != config.networkId) {
                    continue;
                  }
                  if (wifiProxyHelper.isProxyMatch(config, "127.0.0.1", port)) {
                    alreadySet = true;
                    break;
                  } else {
                    ProxyResult proxyResult =
                        wifiProxyHelper.applyProxy(config, "127.0.0.1", port, locationValue);
                    if (proxyResult.success) {
                      boolean saveResult = wifiProxyHelper.saveConfiguration(wifiManager, config);
                      if (!saveResult) {
                        logger.error("Can't save config " + config.SSID);
                        continue;
                      }
                      changed = true;
                    } else {
                      logger.error("Can't set proxy " + config.SSID);
                    }
                  }
                }
              }
            }
            // Reconnect happens only after a configuration was rewritten; a reconnect failure is
            // logged but wifiEnable stays true.
            if (changed && !alreadySet) {
              if (!wifiProxyHelper.reconnect(wifiManager)) {
                logger.error("Can't reconnect");
              } else {
                logger.info("Wifi proxy set to acme");
              }
            }
          }
        } else {
          if (logger.isDebugEnabled()) {
            logger.debug("Wifi not enabled, proxy not needed");
          }
        }
      }
      if (apnEnabled) {
        valueOut = true;
      }
      if (wifiEnable) {
        valueOut = true;
      }

      callback.callback(valueOut);
    }
  }



}
