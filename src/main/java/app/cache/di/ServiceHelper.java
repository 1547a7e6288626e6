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

  public final Provider<ConnectionStateManager> cacheContextProvider;

  public final Provider<PreferenceService> prefsProvider;

  public final Provider<DataCompressionProxyManager> proxyManagerProvider;

  public final Provider<NetworkPolicy> networkPolicyProvider;

  public final Provider<DcpAddressState> dcpAddressStateProvider;

  public final Provider<PreferenceStore> ssidPreferencesProvider;

  public final Provider<MelvinorSettings> settingsProvider;

  public ServiceHelper(Provider<Context> contextProvider, Provider<ConnectionStateManager> cacheContextProvider,
      Provider<PreferenceService> prefsProvider, Provider<DataCompressionProxyManager> proxyManagerProvider,
      Provider<NetworkPolicy> networkPolicyProvider, Provider<DcpAddressState> dcpAddressStateProvider,
      Provider<PreferenceStore> ssidPreferencesProvider, Provider<MelvinorSettings> settingsProvider) {
    this.contextProvider = contextProvider;
    this.cacheContextProvider = cacheContextProvider;
    this.prefsProvider = prefsProvider;
    this.proxyManagerProvider = proxyManagerProvider;
    this.networkPolicyProvider = networkPolicyProvider;
    this.dcpAddressStateProvider = dcpAddressStateProvider;
    this.ssidPreferencesProvider = ssidPreferencesProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public ProxyServiceManager get() {
    return new ProxyServiceManager(contextProvider.get(), cacheContextProvider.get(), prefsProvider.get(),
        proxyManagerProvider.get(), networkPolicyProvider.get(), dcpAddressStateProvider.get(),
        ssidPreferencesProvider.get(), settingsProvider.get());
  }
}
