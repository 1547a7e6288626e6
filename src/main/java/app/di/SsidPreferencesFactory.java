/*
 * Builds the app.agent PreferenceStore: get() resolves a Context, an SsidCountRecorder (the type
 * ConnectionInfoFactory provides) and the PreferenceService, creates a WifiSecurityPreferences
 * from them, logs it and returns it. ProxyConfigFactory consumes this same PreferenceStore type.
 */
package app.di;

import android.content.Context;

import app.agent.PreferenceStore;
import app.cache.manager.SsidCountRecorder;
import app.preferences.PreferenceService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory that builds a WifiSecurityPreferences and exposes it as PreferenceStore.
 */
public final class SsidPreferencesFactory implements Factory<PreferenceStore> {
    public final AppModule module;

    public final Provider<Context> context;

    public final Provider<SsidCountRecorder> connectionInfoSource;

    public final Provider<PreferenceService> settings;

    public SsidPreferencesFactory(AppModule module, Provider<Context> context,
                                  Provider<SsidCountRecorder> connectionInfoSource, Provider<PreferenceService> settings) {

        this.module = module;
        this.context = context;
        this.connectionInfoSource = connectionInfoSource;
        this.settings = settings;
    }

    @Override
    public PreferenceStore get() {
        Context context = this.context.get();
        // All three providers are resolved on each call, so every new preferences object gets
        // whatever recorder the provider hands out at that time.
        SsidCountRecorder connectionInfoSource = this.connectionInfoSource.get();
        PreferenceService preferences = settings.get();

        WifiSecurityPreferences ssidPreferences = new WifiSecurityPreferences(context, connectionInfoSource, preferences);

        // toString() runs before the call, so the string is built even when debug logging is off.
        AppModule.LOG.debug("provideSSIDPreferences: {}", ssidPreferences.toString());

        return Preconditions.checkNotNull(ssidPreferences,
            "Cannot return null from a non-@Nullable @Provides method");
    }
}
