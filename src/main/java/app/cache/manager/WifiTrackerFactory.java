package app.cache.manager;

import dagger.internal.Factory;

import javax.inject.Provider;

import agent.console.ServiceHost;
import app.preferences.PreferenceService;
import data.node.JsonParser;

/**
 * Builds a new ServiceConfigHolder from the three providers each time get is called.
 */
public final class WifiTrackerFactory implements Factory {
    public final Provider<ServiceHost> contextProvider;
    public final Provider<JsonParser> settingsProvider;
    public final Provider<PreferenceService> preferencesProvider;

    public WifiTrackerFactory(Provider<ServiceHost> contextProvider, Provider<JsonParser> settingsProvider, Provider<PreferenceService> preferencesProvider) {
        this.contextProvider = contextProvider;
        this.settingsProvider = settingsProvider;
        this.preferencesProvider = preferencesProvider;
    }

    @Override
    public Object get() {
        return new ServiceConfigHolder(this.contextProvider.get(), this.settingsProvider.get(), this.preferencesProvider.get());
    }
}
