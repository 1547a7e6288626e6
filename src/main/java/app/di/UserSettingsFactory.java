/*
 * Builds the CachedPreferences object from a preference store, a key resolver and a response
 * listener. It then registers a ConfigReloadCallback with MoboConfigInstance before returning the
 * object. When that callback is invoked, it calls reloadCache(true) on this same object. Each get
 * call creates a new cache and a new registration.
 */
package app.di;

import com.velledex.common.config.MoboConfigInstance;

import app.agent.ResponseListener;
import app.preferences.CachedPreferences;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class UserSettingsFactory implements Factory {
  public final AppModule module;

  public final javax.inject.Provider<PreferenceStore> settingsProvider;

  public final javax.inject.Provider<PreferenceResolver> keysProvider;

  public final javax.inject.Provider<ResponseListener> sourceProvider;

  public UserSettingsFactory(
      AppModule module,
      javax.inject.Provider<PreferenceStore> settingsProvider,
      javax.inject.Provider<PreferenceResolver> keysProvider,
      javax.inject.Provider<ResponseListener> sourceProvider) {
    this.module = module;
    this.settingsProvider = settingsProvider;
    this.keysProvider = keysProvider;
    this.sourceProvider = sourceProvider;
  }

  @Override
  public Object get() {
    PreferenceStore settings = settingsProvider.get();
    PreferenceResolver keys = keysProvider.get();
    ResponseListener source = sourceProvider.get();
    // The constructor takes store, resolver, listener in that order, the same set the
    // change-listener factory passes to its relay.
    CachedPreferences preferences = new CachedPreferences(settings, keys, source);
    AppModule.logger.debug("provideMelvinorUserSettings: {}", preferences.toString());
    // Reload the cached settings once the config is loaded
    MoboConfigInstance.get(new ConfigReloadCallback(module, preferences));
    // Registration happens before the return, so if MoboConfigInstance invokes the callback
    // immediately, the reload has already run when the caller receives the object.
    return Preconditions.checkNotNull(preferences, "Cannot return null from a non-@Nullable @Provides method");
  }
}
