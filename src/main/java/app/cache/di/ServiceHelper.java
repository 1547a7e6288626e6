package app.cache.di;

import android.content.Context;

import com.velledex.common.config.DataCompressionProxyManager;

import app.agent.PreferenceStore;
import app.cache.config.ConnectionStateManager;
import app.cache.manager.ProxyServiceManager;
import app.di.MelvinorSettings;
import app.network.captiveprobe.DcpAddressState;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a new ProxyServiceManager from its eight providers on each get() call.
 */
public final class ServiceHelper implements Factory<ProxyServiceManager> {
  public final Provider<Context> contextProvider;

  public final Provider<ConnectionStateManager> connectionStateManagerProvider;

  public final Provider<PreferenceService> preferenceServiceProvider;

  public final Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider;

  public final Provider<NetworkPolicy> networkPolicyProvider;

  public final Provider<DcpAddressState> dcpAddressStateProvider;

  public final Provider<PreferenceStore> preferenceStoreProvider;

  public final Provider<MelvinorSettings> melvinorSettingsProvider;

  public ServiceHelper(Provider<Context> contextProvider, Provider<ConnectionStateManager> connectionStateManagerProvider,
      Provider<PreferenceService> preferenceServiceProvider, Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider,
      Provider<NetworkPolicy> networkPolicyProvider, Provider<DcpAddressState> dcpAddressStateProvider,
      Provider<PreferenceStore> preferenceStoreProvider, Provider<MelvinorSettings> melvinorSettingsProvider) {
    this.contextProvider = contextProvider;
    this.connectionStateManagerProvider = connectionStateManagerProvider;
    this.preferenceServiceProvider = preferenceServiceProvider;
    this.dataCompressionProxyManagerProvider = dataCompressionProxyManagerProvider;
    this.networkPolicyProvider = networkPolicyProvider;
    this.dcpAddressStateProvider = dcpAddressStateProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
    this.melvinorSettingsProvider = melvinorSettingsProvider;
  }

  @Override
  public ProxyServiceManager get() {
    return new ProxyServiceManager(contextProvider.get(), connectionStateManagerProvider.get(), preferenceServiceProvider.get(),
        dataCompressionProxyManagerProvider.get(), networkPolicyProvider.get(), dcpAddressStateProvider.get(),
        preferenceStoreProvider.get(), melvinorSettingsProvider.get());
  }
}
