/*
 * Dagger factory that builds a new WifiBondingManager on every get call. It draws one value from
 * each of eleven providers and passes them straight to the constructor. No fields are set after
 * construction, so the manager's dependencies arrive only through constructor arguments. Shared or
 * fresh dependencies depend on each provider's binding.
 */
package app.cache.manager;

import android.content.Context;

import app.account.ServiceDescriptor;
import app.agent.PreferenceStore;
import app.agent.ResponseListener;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({"all"})
public final class ServiceControllerFactory implements Factory<WifiBondingManager> {
  public final Provider<Context> contextProvider;

  public final Provider<PreferenceService> preferenceServiceProvider;

  public final Provider<VpnServiceCallbacks> vpnServiceCallbacksProvider;

  public final Provider<ResponseListener> responseListenerProvider;

  public final Provider<ConnectionDetailsManager> connectionDetailsManagerProvider;

  public final Provider<ConnectionStateManager> connectionStateManagerProvider;

  public final Provider<NetworkPolicy> networkPolicyProvider;

  public final Provider<ServiceDescriptor> serviceDescriptorProvider;

  public final Provider<PreferenceStore> preferenceStoreProvider;

  public final Provider<PrivacyToggle> privacyToggleProvider;

  public final Provider<DormancyController> dormancyControllerProvider;

  // Only stores the providers. Nothing is resolved here, so the factory can exist before any of
  // the objects it will supply.
  public ServiceControllerFactory(Provider<Context> contextProvider, Provider<PreferenceService> preferenceServiceProvider, Provider<VpnServiceCallbacks> vpnServiceCallbacksProvider, Provider<ResponseListener> responseListenerProvider, Provider<ConnectionDetailsManager> connectionDetailsManagerProvider, Provider<ConnectionStateManager> connectionStateManagerProvider, Provider<NetworkPolicy> networkPolicyProvider, Provider<ServiceDescriptor> serviceDescriptorProvider, Provider<PreferenceStore> preferenceStoreProvider, Provider<PrivacyToggle> privacyToggleProvider, Provider<DormancyController> dormancyControllerProvider) {
    this.contextProvider = contextProvider;
    this.preferenceServiceProvider = preferenceServiceProvider;
    this.vpnServiceCallbacksProvider = vpnServiceCallbacksProvider;
    this.responseListenerProvider = responseListenerProvider;
    this.connectionDetailsManagerProvider = connectionDetailsManagerProvider;
    this.connectionStateManagerProvider = connectionStateManagerProvider;
    this.networkPolicyProvider = networkPolicyProvider;
    this.serviceDescriptorProvider = serviceDescriptorProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
    this.privacyToggleProvider = privacyToggleProvider;
    this.dormancyControllerProvider = dormancyControllerProvider;
  }

  @Override
  public WifiBondingManager get() {
    // Each call invokes all eleven providers once. The arguments must follow the order of the
    // WifiBondingManager constructor's parameters.
    return new WifiBondingManager(contextProvider.get(), preferenceServiceProvider.get(), vpnServiceCallbacksProvider.get(), responseListenerProvider.get(), connectionDetailsManagerProvider.get(), connectionStateManagerProvider.get(), networkPolicyProvider.get(), serviceDescriptorProvider.get(), preferenceStoreProvider.get(), privacyToggleProvider.get(), dormancyControllerProvider.get());
  }
}
