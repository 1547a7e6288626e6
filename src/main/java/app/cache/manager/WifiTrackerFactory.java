/*
 * Dagger factory that builds a ServiceConfigHolder from a service host, a JSON parser and a
 * preference service. Each get() call asks every provider for an instance and constructs a new
 * holder, so nothing is cached here; whether the parts are shared depends on what the providers
 * return.
 */
package app.cache.manager;

import dagger.internal.Factory;

import javax.inject.Provider;

import agent.console.ServiceHost;
import app.preferences.PreferenceService;
import data.node.JsonParser;

public final class WifiTrackerFactory implements Factory {
    public final Provider<ServiceHost> serviceHostProvider;
    public final Provider<JsonParser> jsonParserProvider;
    public final Provider<PreferenceService> preferenceServiceProvider;

    public WifiTrackerFactory(Provider<ServiceHost> serviceHostProvider, Provider<JsonParser> jsonParserProvider, Provider<PreferenceService> preferenceServiceProvider) {
        this.serviceHostProvider = serviceHostProvider;
        this.jsonParserProvider = jsonParserProvider;
        this.preferenceServiceProvider = preferenceServiceProvider;
    }

    @Override
    public Object get() {
        return new ServiceConfigHolder(this.serviceHostProvider.get(), this.jsonParserProvider.get(), this.preferenceServiceProvider.get());
    }
}
