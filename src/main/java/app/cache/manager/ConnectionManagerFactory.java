package app.cache.manager;

import android.content.Context;

import app.agent.PreferenceStore;
import app.agent.UsageTracker;
import app.cache.config.ConnectionStateManager;
import app.network.captiveprobe.DcpTestCallback;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;

import agent.console.ConnectionState;

import com.velledex.common.config.DataCompressionProxyManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a new ConnectionDetailsManagerImpl on each get(). Provider names do not match their types:
 * networkProvider supplies the UsageTracker, settingsProvider the DcpTestCallback, hubProvider the
 * NetworkPolicy and watcherProvider the VpnServiceCallbacks.
 */
public final class ConnectionManagerFactory implements Factory<ConnectionDetailsManagerImpl> {
    public final Provider<Context> contextProvider;
    public final Provider<ConnectionStateManager> managerProvider;
    public final Provider<ConnectionState> resolverProvider;
    public final Provider<PreferenceService> preferencesProvider;
    public final Provider<UsageTracker> networkProvider;
    public final Provider<DcpTestCallback> settingsProvider;
    public final Provider<NetworkPolicy> hubProvider;
    public final Provider<DataCompressionProxyManager> dcpManagerProvider;
    public final Provider<VpnServiceCallbacks> watcherProvider;
    public final Provider<PreferenceStore> prefsProvider;

    public ConnectionManagerFactory(Provider<Context> contextProvider, Provider<ConnectionStateManager> managerProvider, Provider<ConnectionState> resolverProvider, Provider<PreferenceService> preferencesProvider, Provider<UsageTracker> networkProvider, Provider<DcpTestCallback> settingsProvider, Provider<NetworkPolicy> hubProvider, Provider<DataCompressionProxyManager> dcpManagerProvider, Provider<VpnServiceCallbacks> watcherProvider, Provider<PreferenceStore> prefsProvider) {
        this.contextProvider = contextProvider;
        this.managerProvider = managerProvider;
        this.resolverProvider = resolverProvider;
        this.preferencesProvider = preferencesProvider;
        this.networkProvider = networkProvider;
        this.settingsProvider = settingsProvider;
        this.hubProvider = hubProvider;
        this.dcpManagerProvider = dcpManagerProvider;
        this.watcherProvider = watcherProvider;
        this.prefsProvider = prefsProvider;
    }

    @Override
    public ConnectionDetailsManagerImpl get() {
        // Arguments must keep the constructor's parameter order. Several of the parameters share
        // nothing but position, so a swap may still compile but wire the wrong objects.
        return new ConnectionDetailsManagerImpl(contextProvider.get(), managerProvider.get(), resolverProvider.get(), preferencesProvider.get(), networkProvider.get(), settingsProvider.get(), hubProvider.get(), dcpManagerProvider.get(), watcherProvider.get(), prefsProvider.get());
    }
}
