/*
 * Event subscriber that, for each ConfigHolder event, logs a "Received YML update" warning under
 * the "MoboConfig" tag and then applies the event's global config to the BandwidthManager.
 */
package app.di;

import android.util.Log;

import com.velledex.common.config.GlobalConfig;

import app.cache.handler.BandwidthManager;
import app.cache.manager.EventSubscriber;
import app.preferences.ConfigHolder;

public class ConfigYmlUpdateHandler extends EventSubscriber {
  public final BandwidthManager configStore;

  public ConfigYmlUpdateHandler(AppModule module, BandwidthManager configStore) {
    super();
    this.configStore = configStore;
  }

  @Override
  public void handleEvent(ConfigHolder event) {
    GlobalConfig config = event.config.getGlobal();
    Log.w("MoboConfig", "Received YML update");
    
    configStore.applyConfig(config);
  }
}
