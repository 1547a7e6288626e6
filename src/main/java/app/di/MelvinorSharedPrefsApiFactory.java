/*
 * Assembles a DefaultPreferenceService from a preference store, a key resolver and a validator,
 * each fetched from its provider on every get call. The new service is logged at debug level
 * through a string builder before the usual non-null check. Each call returns a distinct service.
 */
package app.di;

import app.preferences.DefaultPreferenceService;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceStore;
import app.preferences.PreferenceValidator;
import app.util.text.TextBuilders;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MelvinorSharedPrefsApiFactory implements Factory {
  public final AppModule module;

  public final javax.inject.Provider<PreferenceStore> settingsProvider;

  public final javax.inject.Provider<PreferenceResolver> keysProvider;

  public final javax.inject.Provider<PreferenceValidator> storeProvider;

  public MelvinorSharedPrefsApiFactory(
      AppModule module,
      javax.inject.Provider<PreferenceStore> settingsProvider,
      javax.inject.Provider<PreferenceResolver> keysProvider,
      javax.inject.Provider<PreferenceValidator> storeProvider) {
    this.module = module;
    this.settingsProvider = settingsProvider;
    this.keysProvider = keysProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public Object get() {
    PreferenceStore settings = settingsProvider.get();
    PreferenceResolver keys = keysProvider.get();
    PreferenceValidator store = storeProvider.get();
    // The constructor takes store, resolver, validator in that order; the fields settingsProvider,
    // keysProvider and storeProvider supply those three respectively.
    DefaultPreferenceService service = new DefaultPreferenceService(settings, keys, store);
    AppModule.logger.debug(TextBuilders.newStringBuilder("provideMelvinorSharedPrefsApi ").append(service.toString()).toString());
    return Preconditions.checkNotNull(service, "Cannot return null from a non-@Nullable @Provides method");
  }
}
