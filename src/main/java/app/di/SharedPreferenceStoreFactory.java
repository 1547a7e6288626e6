/*
 * Exposes the CachedPreferences instance from its provider as the app.preferences PreferenceStore
 * binding, without wrapping it.
 */
package app.di;

import app.preferences.CachedPreferences;
import app.preferences.PreferenceStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SharedPreferenceStoreFactory implements Factory<PreferenceStore> {
  public final AppModule module;

  public final Provider<CachedPreferences> preferencesProvider;

  public SharedPreferenceStoreFactory(AppModule module, Provider<CachedPreferences> preferencesProvider) {
    this.module = module;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public PreferenceStore get() {
    CachedPreferences preferences = preferencesProvider.get();
    // The toString() call dereferences preferences, so a null from the provider fails here with a
    // NullPointerException before checkNotNull's message is reached.
    AppModule.logger.debug("provideSharedPreferenceStore: {}", preferences.toString());
    // The very object from the CachedPreferences provider is returned, so both bindings refer to
    // one instance whenever that provider returns the same one.
    return Preconditions.checkNotNull(preferences, "Cannot return null from a non-@Nullable @Provides method");
  }
}
