/*
 * Event subscriber that, on each ConfigHolder event, installs the new global config on the
 * CapabilityChecker, refreshes its whitelisted apps and then asks the DataCompressionProxyManager
 * to rebuild its config from the current connection info, the preferences and the checker.
 */
package app.di;

import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.GlobalConfig;

import app.cache.config.ConnectionStateManager;
import app.cache.manager.EventSubscriber;
import app.preferences.ConfigHolder;
import app.preferences.PreferenceService;
import optimization.CapabilityChecker;

public class DcpConfigUpdateHandler extends EventSubscriber {
  public final CapabilityChecker settings;
  public final DataCompressionProxyManager dcpManager;
  public final ConnectionStateManager dcpConfig;
  public final PreferenceService preferences;

  public DcpConfigUpdateHandler(AppModule module,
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
  public void handleEvent(ConfigHolder event) {
    GlobalConfig config = event.config.getGlobal();
    // The config is assigned first, so the whitelist refresh and the DCP update run only after the
    // checker holds this event's config.
    settings.config = config;
    settings.updateWhitelistedApps();
    dcpManager.updateDcpConfig(
        dcpConfig.getCurrentConnectionInfo(),
        preferences,
        settings);
  }
}
