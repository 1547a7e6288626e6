package app.cache.manager;

import android.content.Context;

import com.velledex.common.config.DataCompressionProxyManager;

import app.agent.PreferenceStore;
import app.cache.config.ConnectionStateManager;
import app.network.captiveprobe.DcpAddressState;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a WifiPrivacyController from its providers; each get() returns a new instance.
 */
@SuppressWarnings({"all"})
public final class ManagerFactory implements Factory<WifiPrivacyController> {
  public final Provider<Context> contextProvider;

  public final Provider<DcpAddressState> configProvider;

  public final Provider<PreferenceService> dataProvider;

  public final Provider<ConnectionStateManager> prefsProvider;

  public final Provider<DataCompressionProxyManager> proxyManagerProvider;

  public final Provider<NetworkPolicy> dataStoreProvider;

  public final Provider<PreferenceStore> controlProvider;

  public ManagerFactory(Provider<Context> contextProvider, Provider<DcpAddressState> configProvider, Provider<PreferenceService> dataProvider, Provider<ConnectionStateManager> prefsProvider, Provider<DataCompressionProxyManager> proxyManagerProvider, Provider<NetworkPolicy> dataStoreProvider, Provider<PreferenceStore> controlProvider) {
    this.contextProvider = contextProvider;
    this.configProvider = configProvider;
    this.dataProvider = dataProvider;
    this.prefsProvider = prefsProvider;
    this.proxyManagerProvider = proxyManagerProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.controlProvider = controlProvider;
  }

  @Override
  public WifiPrivacyController get() {
    // Each provider is called once per get(), in the order the constructor takes its arguments.
    WifiPrivacyController controller = new WifiPrivacyController(contextProvider.get(), configProvider.get(), dataProvider.get(), prefsProvider.get(), proxyManagerProvider.get(), dataStoreProvider.get());
    // The preference store is set after construction, so the constructor itself can't use it.
    controller.preferenceStore = controlProvider.get();
    return controller;
  }
}
