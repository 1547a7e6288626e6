/*
 * A Dagger factory that builds a PreferenceStore by passing SharedPreferences from its provider to
 * AppModule.provideRawSharedPreferencesStore. The provider is resolved again on every get(), and
 * Dagger's non-null check rejects a null result from the module.
 */
package app.di;

import android.content.SharedPreferences;

import app.preferences.PreferenceStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RawPreferencesStoreFactory implements Factory<PreferenceStore> {
    public final AppModule module;
    public final Provider<SharedPreferences> sharedPreferencesProvider;

    public RawPreferencesStoreFactory(AppModule module, Provider<SharedPreferences> sharedPreferencesProvider) {
        this.module = module;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    @Override
    public PreferenceStore get() {
        return Preconditions.checkNotNull(this.module.provideRawSharedPreferencesStore(this.sharedPreferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
