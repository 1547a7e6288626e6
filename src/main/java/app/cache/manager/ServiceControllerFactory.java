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

/**
 * Builds a new WifiBondingManager on each get(), fetching every provider once.
 */
@SuppressWarnings({"all"})
public final class ServiceControllerFactory implements Factory<WifiBondingManager> {
  public final Provider<Context> contextProvider;

  public final Provider<PreferenceService> prefsProvider;

  public final Provider<VpnServiceCallbacks> settingsProvider;

  public final Provider<ResponseListener> tetherProvider;

  public final Provider<ConnectionDetailsManager> storeProvider;

  public final Provider<ConnectionStateManager> configProvider;

  public final Provider<NetworkPolicy> dataProvider;

  public final Provider<ServiceDescriptor> storageProvider;

  public final Provider<PreferenceStore> stateProvider;

  public final Provider<PrivacyToggle> checkerProvider;

  public final Provider<DormancyController> controllerProvider;

  public ServiceControllerFactory(Provider<Context> contextProvider, Provider<PreferenceService> prefsProvider, Provider<VpnServiceCallbacks> settingsProvider, Provider<ResponseListener> tetherProvider, Provider<ConnectionDetailsManager> storeProvider, Provider<ConnectionStateManager> configProvider, Provider<NetworkPolicy> dataProvider, Provider<ServiceDescriptor> storageProvider, Provider<PreferenceStore> stateProvider, Provider<PrivacyToggle> checkerProvider, Provider<DormancyController> controllerProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
    this.settingsProvider = settingsProvider;
    this.tetherProvider = tetherProvider;
    this.storeProvider = storeProvider;
    this.configProvider = configProvider;
    this.dataProvider = dataProvider;
    this.storageProvider = storageProvider;
    this.stateProvider = stateProvider;
    this.checkerProvider = checkerProvider;
    this.controllerProvider = controllerProvider;
  }

  @Override
  public WifiBondingManager get() {
    // The arguments are passed in the same order as the constructor parameters, so adding a
    // provider means changing both.
    return new WifiBondingManager(contextProvider.get(), prefsProvider.get(), settingsProvider.get(), tetherProvider.get(), storeProvider.get(), configProvider.get(), dataProvider.get(), storageProvider.get(), stateProvider.get(), checkerProvider.get(), controllerProvider.get());
  }
}
