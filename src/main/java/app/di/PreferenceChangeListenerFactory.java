/*
 * Connects a relay built from a preference store, a key resolver and a response listener to
 * Android SharedPreferences change notifications. Every get call builds and registers another
 * relay. Android holds registered listeners only weakly, so a relay keeps receiving events only
 * while something else references the returned object.
 */
package app.di;

import android.content.SharedPreferences;

import app.agent.ResponseListener;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Builds a PreferenceChangeRelay and registers it before returning it.
 */
public final class PreferenceChangeListenerFactory implements Factory {
  public final AppModule module;

  public final javax.inject.Provider<SharedPreferences> prefsProvider;

  public final javax.inject.Provider<PreferenceStore> storeProvider;

  public final javax.inject.Provider<PreferenceResolver> keysProvider;

  public final javax.inject.Provider<ResponseListener> sourceProvider;

  public PreferenceChangeListenerFactory(
      AppModule module,
      javax.inject.Provider<SharedPreferences> prefsProvider,
      javax.inject.Provider<PreferenceStore> storeProvider,
      javax.inject.Provider<PreferenceResolver> keysProvider,
      javax.inject.Provider<ResponseListener> sourceProvider) {
    this.module = module;
    this.prefsProvider = prefsProvider;
    this.storeProvider = storeProvider;
    this.keysProvider = keysProvider;
    this.sourceProvider = sourceProvider;
  }

  @Override
  public Object get() {
    // This SharedPreferences instance is used only for registration. The relay itself receives the
    // store, the resolver and the listener.
    SharedPreferences preferences = prefsProvider.get();
    PreferenceStore store = storeProvider.get();
    PreferenceResolver keys = keysProvider.get();
    ResponseListener source = sourceProvider.get();
    PreferenceChangeRelay listener = new PreferenceChangeRelay(store, keys, source);
    // Registration precedes the return, so the relay can see changes made from the moment it is
    // provided. Dropping the returned reference lets Android discard the listener.
    preferences.registerOnSharedPreferenceChangeListener(listener);
    AppModule.logger.debug("provideOnSharedPreferenceChangeListener: {}", listener.toString());
    return Preconditions.checkNotNull(listener, "Cannot return null from a non-@Nullable @Provides method");
  }
}
