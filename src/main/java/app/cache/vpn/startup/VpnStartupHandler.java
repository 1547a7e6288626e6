/*
 * Base startup handling for the VPN cache service, with foreground mode tied to MMC registration.
 * Registration counts when the stored MMC agent GUID is non-empty. Foreground is needed until
 * then. start() either drops foreground at once or hands a RegistrationWaiter to the shared
 * scheduler, which drops it after registration or a 10-second cap.
 */
package app.cache.vpn.startup;

import android.app.Service;
import android.content.Intent;

import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.utilities.CommonTaskScheduler;
import com.velledex.utilities.Constants;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;
import app.cache.manager.ClientControl;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class VpnStartupHandler extends BaseVpnCacheService.MoboForegroundServiceType {

  public static final Logger LOG = MoboLogger.INSTANCE.getLogger(VpnStartupHandler.class.getSimpleName());
  /**
   * Poll step for RegistrationWaiter, 1000 ms.
   */
  public static final long POLL_INTERVAL_MS = TimeUnit.SECONDS.toMillis(1);

  public final ClientControl stateManager;
  public final PreferenceService preferences;

  public VpnStartupHandler(BaseVpnCacheService vpnService, ClientControl stateManager, PreferenceService preferences) {
    super(vpnService);
    this.stateManager = stateManager;
    this.preferences = preferences;
  }

  @Override
  public int handleStartCommand(Intent intent, int flags, int startId) {
    LOG.warn("onStartCommand");
    // The reason is recorded before delegating to the base start handling.
    stateManager.setReason(Constants.StateChangeReason.INITIALIZATION);
    super.handleStartCommand(intent, flags, startId);
    // START_STICKY is returned whatever the base call returned.
    return Service.START_STICKY;
  }

  @Override
  public boolean needsForeground() {
    return !isMmcRegistered();
  }

  /**
   * An empty MMC_AGENT_GUID preference means not registered.
   */
  public final boolean isMmcRegistered() {
    String mmcAgentGuid = preferences.getString(MelvinorPreference.MMC_AGENT_GUID);
    return !mmcAgentGuid.isEmpty();
  }

  @Override
  public void start() {
    LOG.warn("start");
    // If already registered, no waiting is needed, so foreground state ends at once.
    if (isMmcRegistered()) {
      stopForegroundService();
    } else {
      LOG.warn("Waiting for MMC registration");
      // The wait runs off the calling thread, because RegistrationWaiter sleeps for up to 10
      // seconds.
      CommonTaskScheduler.INSTANCE.submit(new RegistrationWaiter(this));
    }
  }

}
