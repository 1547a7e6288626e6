package app.di;

import app.agent.ResponseListener;
import app.cache.manager.ConnectionStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SharedPrefsListenerFactory implements Factory<ConnectionStore> {
    public final AppModule module;
    public final Provider<ResponseListener> sharedPrefsProvider;
    public final Provider<CacheSettingsController> listenerProvider;

    public SharedPrefsListenerFactory(AppModule melvinorBaseModule, Provider<ResponseListener> sharedPrefsProvider, Provider<CacheSettingsController> listenerProvider) {
        this.module = melvinorBaseModule;
        this.sharedPrefsProvider = sharedPrefsProvider;
        this.listenerProvider = listenerProvider;
    }

    /**
     * Registers the settings controller with the response listener before returning it. Every call
     * registers the controller again through onStart.
     */
    @Override
    public ConnectionStore get() {
        AppModule melvinorBaseModule = this.module;
        ResponseListener responseListener = this.sharedPrefsProvider.get();
        CacheSettingsController cacheSettingsController = this.listenerProvider.get();
        if (melvinorBaseModule == null) {
            throw null;
        }
        AppModule.LOG.debug("provideMelvinorSharedPreferencesStoreListener: {}", cacheSettingsController.toString());
        // Registration happens before the null check on the controller, so a null controller would
        // reach onStart before Preconditions rejects it.
        responseListener.onStart(cacheSettingsController);
        return (ConnectionStore) Preconditions.checkNotNull(cacheSettingsController, "Cannot return null from a non-@Nullable @Provides method");
    }
}
