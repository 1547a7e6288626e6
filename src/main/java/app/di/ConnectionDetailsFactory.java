package app.di;

import app.cache.config.ConnectionDetailsManager;
import app.cache.manager.ConnectionDetailsManagerImpl;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ConnectionDetailsFactory implements Factory<ConnectionDetailsManager> {
    public final AppModule module;
    public final Provider<ConnectionDetailsManagerImpl> detailsManagerProvider;

    public ConnectionDetailsFactory(AppModule melvinorBaseModule, Provider<ConnectionDetailsManagerImpl> detailsManagerProvider) {
        this.module = melvinorBaseModule;
        this.detailsManagerProvider = detailsManagerProvider;
    }

    /**
     * Returns the ConnectionDetailsManagerImpl instance itself as the ConnectionDetailsManager, so both
     * types share one object per resolution.
     */
    @Override
    public ConnectionDetailsManager get() {
        AppModule melvinorBaseModule = this.module;
        ConnectionDetailsManagerImpl connectionManager2 = this.detailsManagerProvider.get();
        if (melvinorBaseModule == null) {
            throw null;
        }
        AppModule.LOG.debug("provideConnectionDetailsManager: {}", connectionManager2.toString());
        return (ConnectionDetailsManager) Preconditions.checkNotNull(connectionManager2, "Cannot return null from a non-@Nullable @Provides method");
    }
}
