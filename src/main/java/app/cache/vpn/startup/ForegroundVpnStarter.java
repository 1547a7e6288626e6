/*
 * Start-command strategy for the VPN cache service. It asks a ForegroundServiceHelper whether the
 * incoming intent needs foreground mode, records that answer on the service, and then drops
 * foreground state straight away. The service is also asked to restart as sticky.
 */
package app.cache.vpn.startup;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.utilities.logging.MoboLogger;

import app.lifecycle.ForegroundServiceHelper;
import app.preferences.PreferenceService;
import app.cache.manager.ClientControl;

import org.slf4j.Logger;

public class ForegroundVpnStarter extends VpnStartupHandler {

  public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ForegroundVpnStarter.class.getSimpleName());
  public final ForegroundServiceHelper foregroundDecider;

  public ForegroundVpnStarter(ForegroundServiceHelper foregroundDecider, BaseVpnCacheService service,
                              Context ctx,
                              ClientControl stateManager, PreferenceService preferences) {
    super(service, stateManager, preferences);
    this.foregroundDecider = foregroundDecider;
  }

  @Override
  public int handleStartCommand(Intent intent, int flags, int startId) {
    LOG.warn("onStartCommand");

    BaseVpnCacheService vpnCacheService = serviceRef.get();
    ForegroundServiceHelper.LOG.info("onStartCommand intent={}", intent);
    boolean needsForeground = foregroundDecider.startForegroundIfNeeded(intent);
    // The decision is stored on the service before stopForegroundService() runs, so the service
    // still knows whether it was foregrounded.
    vpnCacheService.setForegrounded(needsForeground);
    stopForegroundService();

    // START_STICKY asks Android to recreate the service if it is killed.
    return Service.START_STICKY;
  }

}
