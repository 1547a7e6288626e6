/*
 * State event subscriber that reacts to a PromptRecord event by refreshing the CapabilityChecker's
 * whitelisted apps and then rebuilding the DCP config from the current connection info, the
 * preferences and the checker.
 */
package app.di;

import com.velledex.common.config.DataCompressionProxyManager;

import app.cache.config.ConnectionStateManager;
import app.cache.manager.StateEventHandler;
import app.preferences.PreferenceService;
import app.preferences.PromptRecord;
import optimization.CapabilityChecker;

public class DcpPackageUpdateHandler extends StateEventHandler {
  public final CapabilityChecker settings;
  public final DataCompressionProxyManager dcpManager;
  public final ConnectionStateManager dcpConfig;
  public final PreferenceService preferences;

  public DcpPackageUpdateHandler(AppModule module,
      CapabilityChecker settings,
      DataCompressionProxyManager dcpManager,
      ConnectionStateManager dcpConfig,
      PreferenceService preferences) {
    super();
    this.settings = settings;
    this.dcpManager = dcpManager;
    this.dcpConfig = dcpConfig;
    this.preferences = preferences;
  }

  @Override
  public void handleEvent(PromptRecord event) {
    // The event's contents are not read, and the checker keeps whatever config it already holds,
    // so only the app list is re-evaluated.
    settings.updateWhitelistedApps();
    dcpManager.updateDcpConfig(
        dcpConfig.getCurrentConnectionInfo(),
        preferences,
        settings);
  }
}
