package app.di;

import app.cache.connectionclass.ConnectionClassManagerApi;
import app.agent.CacheTuner;
import app.agent.UsageTracker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ConnectionClassManagerFactory implements Factory<UsageTracker> {
    public final AppModule module;
    public final Provider<CacheTuner> cacheTunerProvider;

    public ConnectionClassManagerFactory(AppModule melvinorBaseModule, Provider<CacheTuner> cacheTunerProvider) {
        this.module = melvinorBaseModule;
        this.cacheTunerProvider = cacheTunerProvider;
    }

    /**
     * Wraps the cache tuner in a new ConnectionClassManagerApi on each call. The tuner is resolved
     * before the null-module check throws.
     */
    @Override
    public UsageTracker get() {
        AppModule melvinorBaseModule = this.module;
        CacheTuner cacheTuner = this.cacheTunerProvider.get();
        if (melvinorBaseModule == null) {
            throw null;
        }
        ConnectionClassManagerApi connectionClassManagerApi = new ConnectionClassManagerApi(cacheTuner);
        AppModule.LOG.debug("provideConnectionClassManagerAPI: {}", connectionClassManagerApi.toString());
        return (UsageTracker) Preconditions.checkNotNull(connectionClassManagerApi, "Cannot return null from a non-@Nullable @Provides method");
    }
}
