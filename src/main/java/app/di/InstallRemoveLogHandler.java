/*
 * State event subscriber that, for each PromptRecord event, logs whether an app was installed or
 * removed and then reapplies the process-wide global config to the BandwidthManager.
 */
package app.di;

import android.util.Log;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.handler.BandwidthManager;
import app.cache.manager.StateEventHandler;
import app.preferences.PromptRecord;

public class InstallRemoveLogHandler extends StateEventHandler {
  public final BandwidthManager configStore;

  public InstallRemoveLogHandler(AppModule module, BandwidthManager configStore) {
    super();
    this.configStore = configStore;
  }

  @Override
  public void handleEvent(PromptRecord event) {
    // The config comes from the MoboConfigInstance singleton, not from the event, because a
    // PromptRecord carries no config.
    GlobalConfig config = MoboConfigInstance.get().getGlobal();

    // For example, flag true and key "x" give "App installed: x"; flag false gives "App removed:
    // x".
    String msg = "App " + (event.flag ? "installed: " : "removed: ") + event.key;

    Log.w("PackageManager", msg);

    configStore.applyConfig(config);
  }
}
