/*
 * Event subscriber that, for each ConfigHolder event, takes the event's global config and applies
 * it to the AppRestrictionFilter. The module argument is not kept.
 */
package app.di;

import com.velledex.common.config.GlobalConfig;

import app.cache.handler.AppRestrictionFilter;
import app.cache.manager.EventSubscriber;
import app.preferences.ConfigHolder;

public class ConfigDispatchHandler extends EventSubscriber {
  public final AppRestrictionFilter updater;

  public ConfigDispatchHandler(AppModule module, AppRestrictionFilter updater) {
    super();
    this.updater = updater;
  }

  @Override
  public void handleEvent(ConfigHolder event) {
    GlobalConfig config = event.config.getGlobal();
    updater.applyConfig(config);
  }
}
