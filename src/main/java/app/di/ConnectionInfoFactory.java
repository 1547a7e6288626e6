/*
 * Supplies the SsidCountRecorder binding: get() takes a Repositories from its provider, calls
 * getWifiSessions() once and passes the result to a new recorder, so every call builds a separate
 * recorder.
 */
package app.di;

import app.client.Repositories;
import app.cache.manager.SsidCountRecorder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for SsidCountRecorder. It snapshots getWifiSessions() at build time rather than
 * keeping the repository.
 */
public final class ConnectionInfoFactory implements Factory<SsidCountRecorder> {
    public final AppModule module;

    public final Provider<Repositories> wifiScanSource;

    public ConnectionInfoFactory(AppModule module, Provider<Repositories> wifiScanSource) {
        this.module = module;
        this.wifiScanSource = wifiScanSource;
    }

    @Override
    public SsidCountRecorder get() {
        Repositories wifiScanSource = this.wifiScanSource.get();
        SsidCountRecorder connectionInfo = new SsidCountRecorder(wifiScanSource.getWifiSessions());
        // The check cannot fail after a constructor call; it keeps Dagger's rule that a
        // non-@Nullable provision never returns null.
        return Preconditions.checkNotNull(connectionInfo,
            "Cannot return null from a non-@Nullable @Provides method");
    }

}
