/*
 * Dagger factory that builds a WifiPrivacyController on each get call. It draws one value from
 * each of six providers for the constructor, then assigns the preferenceStore field from the
 * seventh. Whether repeated calls share dependencies depends on how each provider is bound, but
 * the controller itself is new every time.
 */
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

@SuppressWarnings({"all"})
public final class ManagerFactory implements Factory<WifiPrivacyController> {
  public final Provider<Context> contextProvider;

  public final Provider<DcpAddressState> dcpAddressStateProvider;

  public final Provider<PreferenceService> preferenceServiceProvider;

  public final Provider<ConnectionStateManager> connectionStateManagerProvider;

  public final Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider;

  public final Provider<NetworkPolicy> networkPolicyProvider;

  public final Provider<PreferenceStore> preferenceStoreProvider;

  // The providers are stored, not called, so no dependency is created until get runs.
  public ManagerFactory(Provider<Context> contextProvider, Provider<DcpAddressState> dcpAddressStateProvider, Provider<PreferenceService> preferenceServiceProvider, Provider<ConnectionStateManager> connectionStateManagerProvider, Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider, Provider<NetworkPolicy> networkPolicyProvider, Provider<PreferenceStore> preferenceStoreProvider) {
    this.contextProvider = contextProvider;
    this.dcpAddressStateProvider = dcpAddressStateProvider;
    this.preferenceServiceProvider = preferenceServiceProvider;
    this.connectionStateManagerProvider = connectionStateManagerProvider;
    this.dataCompressionProxyManagerProvider = dataCompressionProxyManagerProvider;
    this.networkPolicyProvider = networkPolicyProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
  }

  @Override
  public WifiPrivacyController get() {
    // The arguments must follow the WifiPrivacyController constructor's parameter order. All six
    // provider types differ, so a swapped pair fails to compile rather than passing the wrong
    // object.
    WifiPrivacyController controller = new WifiPrivacyController(contextProvider.get(), dcpAddressStateProvider.get(), preferenceServiceProvider.get(), connectionStateManagerProvider.get(), dataCompressionProxyManagerProvider.get(), networkPolicyProvider.get());
    // preferenceStore is assigned only after the constructor returns, so code in the constructor
    // cannot see this value.
    controller.preferenceStore = preferenceStoreProvider.get();
    return controller;
  }
}
