package app.di;

import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.agent.ResponseListener;
import app.cache.config.ConnectionStateManager;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import optimization.CapabilityChecker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class EffectiveOptimizationLevelApiFactory implements Factory<NetworkPolicy> {
  public final AppModule module;

  public final Provider<ResponseListener> eventBusProvider;

  public final Provider<CapabilityChecker> capabilityCheckerProvider;

  public final Provider<DataCompressionProxyManager> managerProvider;

  public final Provider<ConnectionStateManager> connectionManagerProvider;

  public final Provider<PreferenceService> preferenceServiceProvider;

  public EffectiveOptimizationLevelApiFactory(AppModule module,
      Provider<ResponseListener> eventBusProvider,
      Provider<CapabilityChecker> capabilityCheckerProvider,
      Provider<DataCompressionProxyManager> managerProvider,
      Provider<ConnectionStateManager> connectionManagerProvider,
      Provider<PreferenceService> preferenceServiceProvider) {
    this.module = module;
    this.eventBusProvider = eventBusProvider;
    this.capabilityCheckerProvider = capabilityCheckerProvider;
    this.managerProvider = managerProvider;
    this.connectionManagerProvider = connectionManagerProvider;
    this.preferenceServiceProvider = preferenceServiceProvider;
  }

  @Override
  public NetworkPolicy get() {
    AppModule module = this.module;
    ResponseListener eventBus = eventBusProvider.get();
    CapabilityChecker capabilityChecker = capabilityCheckerProvider.get();
    DataCompressionProxyManager manager = managerProvider.get();
    ConnectionStateManager connectionManager = connectionManagerProvider.get();
    PreferenceService preferenceService = preferenceServiceProvider.get();

    // apply the current global config once, then keep listening for updates
    DcpConfigUpdateHandler globalConfigListener = new DcpConfigUpdateHandler(module, capabilityChecker, manager, connectionManager, preferenceService);
    GlobalConfig global = MoboConfigInstance.get().getGlobal();
    CapabilityChecker checker = globalConfigListener.settings;
    CapabilityChecker.logger.warn("Updating GlobalConfig");
    // The checker is primed with the global config fetched right now before refresh, so the first
    // DCP update uses live values.
    checker.config = global;
    checker.updateWhitelistedApps();
    globalConfigListener.dcpManager.updateDcpConfig(globalConfigListener.dcpConfig.getCurrentConnectionInfo(), globalConfigListener.preferences, globalConfigListener.settings);
    eventBus.onStart(globalConfigListener);

    DcpPackageUpdateHandler dcpConfigListener = new DcpPackageUpdateHandler(module, capabilityChecker, manager, connectionManager, preferenceService);
    // The checker is refreshed again, this time without reassigning globalConfig, so it reuses the
    // config set above.
    capabilityChecker.updateWhitelistedApps();
    dcpConfigListener.dcpManager.updateDcpConfig(dcpConfigListener.dcpConfig.getCurrentConnectionInfo(), dcpConfigListener.preferences, dcpConfigListener.settings);
    eventBus.onStart(dcpConfigListener);

    AppModule.LOG.debug("provideEffectiveOptimizationLevelAPI: {}", capabilityChecker);
    // The shared CapabilityChecker instance is what both listeners mutate, and it is the object
    // returned as NetworkPolicy.
    return Preconditions.checkNotNull(capabilityChecker, "Cannot return null from a non-@Nullable @Provides method");
  }
}
