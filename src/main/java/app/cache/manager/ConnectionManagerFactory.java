/*
 * A Dagger factory that holds one Provider for each ConnectionDetailsManagerImpl constructor
 * argument and builds the manager on request. The providers are only stored at construction and
 * are resolved inside get(), so no dependency is created before the first request.
 */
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
 * Builds a new ConnectionDetailsManagerImpl on each get().
 */
public final class ConnectionManagerFactory implements Factory<ConnectionDetailsManagerImpl> {
    /**
     * One provider per constructor argument, kept in the same order as the
     * ConnectionDetailsManagerImpl constructor parameters, which is the order get() passes them.
     */
    public final Provider<Context> contextProvider;
    public final Provider<ConnectionStateManager> connectionStateManagerProvider;
    public final Provider<ConnectionState> connectionStateProvider;
    public final Provider<PreferenceService> preferenceServiceProvider;
    public final Provider<UsageTracker> usageTrackerProvider;
    public final Provider<DcpTestCallback> dcpTestCallbackProvider;
    public final Provider<NetworkPolicy> networkPolicyProvider;
    public final Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider;
    public final Provider<VpnServiceCallbacks> vpnServiceCallbacksProvider;
    public final Provider<PreferenceStore> preferenceStoreProvider;

    /**
     * Stores the ten providers without calling any of them.
     */
    public ConnectionManagerFactory(Provider<Context> contextProvider, Provider<ConnectionStateManager> connectionStateManagerProvider, Provider<ConnectionState> connectionStateProvider, Provider<PreferenceService> preferenceServiceProvider, Provider<UsageTracker> usageTrackerProvider, Provider<DcpTestCallback> dcpTestCallbackProvider, Provider<NetworkPolicy> networkPolicyProvider, Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider, Provider<VpnServiceCallbacks> vpnServiceCallbacksProvider, Provider<PreferenceStore> preferenceStoreProvider) {
        this.contextProvider = contextProvider;
        this.connectionStateManagerProvider = connectionStateManagerProvider;
        this.connectionStateProvider = connectionStateProvider;
        this.preferenceServiceProvider = preferenceServiceProvider;
        this.usageTrackerProvider = usageTrackerProvider;
        this.dcpTestCallbackProvider = dcpTestCallbackProvider;
        this.networkPolicyProvider = networkPolicyProvider;
        this.dataCompressionProxyManagerProvider = dataCompressionProxyManagerProvider;
        this.vpnServiceCallbacksProvider = vpnServiceCallbacksProvider;
        this.preferenceStoreProvider = preferenceStoreProvider;
    }

    @Override
    public ConnectionDetailsManagerImpl get() {
        // Each call runs the manager's constructor, which queries the current connection and
        // notifies the DcpTestCallback twice. Repeated calls therefore repeat that work and return
        // separate instances. Whether a dependency is shared between them depends on each
        // provider's own get().
        return new ConnectionDetailsManagerImpl(contextProvider.get(), connectionStateManagerProvider.get(), connectionStateProvider.get(), preferenceServiceProvider.get(), usageTrackerProvider.get(), dcpTestCallbackProvider.get(), networkPolicyProvider.get(), dataCompressionProxyManagerProvider.get(), vpnServiceCallbacksProvider.get(), preferenceStoreProvider.get());
    }
}
