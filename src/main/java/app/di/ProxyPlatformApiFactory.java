package app.di;

import android.content.Context;

import app.agent.CacheTuner;
import app.agent.TelephonyDeviceInfo;
import app.agent.PreferenceStore;
import app.agent.QuotaTracker;
import app.agent.ResponseListener;
import app.agent.UsageTracker;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.cache.files.LastModifiedLookup;
import app.cache.handler.AppRestrictionFilter;
import app.cache.manager.ClientControl;
import app.cache.manager.ResultCallback;
import app.cache.manager.StateListener;
import app.channelserver.ServerHolder;
import app.client.Repositories;
import app.network.captiveprobe.CaptivePortalDetector;
import app.network.captiveprobe.DcpAddressState;
import app.network.captiveprobe.DcpTestCallback;
import app.network.captiveprobe.DcpTestThread;
import app.network.captiveprobe.ProxyContext;
import app.network.captiveprobe.ProxyServer;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;

import com.velledex.cacheengine.manager.ClientController;
import com.velledex.common.config.DataCompressionProxyManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the ProxyContext binding by constructing TrafficRedirectController from twenty-three
 * injected collaborators plus the Context wrapper built inline.
 */
public final class ProxyPlatformApiFactory implements Factory<ProxyContext> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public final Provider<ClientController> clientControllerProvider;

  public final Provider<ConnectionStateManager> connectionManagerProvider;

  public final Provider<DataCompressionProxyManager> dataCompressionProvider;

  public final Provider<ConnectionDetailsManager> connectionDetailsProvider;

  public final Provider<CacheTuner> cacheTunerProvider;

  public final Provider<UsageTracker> usageTrackerProvider;

  public final Provider<ProxyServer> proxyServerProvider;

  public final Provider<StateListener> stateListenerProvider;

  public final Provider<ClientControl> clientControlProvider;

  public final Provider<PreferenceService> preferenceServiceProvider;

  public final Provider<Repositories> repositoriesProvider;

  public final Provider<DcpTestThread> dcpTestThreadProvider;

  public final Provider<ResultCallback> resultCallbackProvider;

  public final Provider<DcpAddressState> dcpAddressStateProvider;

  public final Provider<DcpTestCallback> dcpTestCallbackProvider;

  public final Provider<TelephonyDeviceInfo> deviceInfoProvider;

  public final Provider<NetworkPolicy> networkPolicyProvider;

  public final Provider<AppRestrictionFilter> appRestrictionFilterProvider;

  public final Provider<QuotaTracker> quotaTrackerProvider;

  public final Provider<LastModifiedLookup> lastModifiedLookupProvider;

  public final Provider<PreferenceStore> preferenceStoreProvider;

  public final Provider<ResponseListener> responseListenerProvider;

  /**
   * The module is stored but never read in get(); argument order here must match the order used
   * when the graph wires this factory.
   */
  public ProxyPlatformApiFactory(AppModule module, Provider<Context> contextProvider,
      Provider<ClientController> clientControllerProvider,
      Provider<ConnectionStateManager> connectionManagerProvider,
      Provider<DataCompressionProxyManager> dataCompressionProvider,
      Provider<ConnectionDetailsManager> connectionDetailsProvider,
      Provider<CacheTuner> cacheTunerProvider, Provider<UsageTracker> usageTrackerProvider,
      Provider<ProxyServer> proxyServerProvider, Provider<StateListener> stateListenerProvider,
      Provider<ClientControl> clientControlProvider,
      Provider<PreferenceService> preferenceServiceProvider,
      Provider<Repositories> repositoriesProvider, Provider<DcpTestThread> dcpTestThreadProvider,
      Provider<ResultCallback> resultCallbackProvider,
      Provider<DcpAddressState> dcpAddressStateProvider,
      Provider<DcpTestCallback> dcpTestCallbackProvider, Provider<TelephonyDeviceInfo> deviceInfoProvider,
      Provider<NetworkPolicy> networkPolicyProvider,
      Provider<AppRestrictionFilter> appRestrictionFilterProvider,
      Provider<QuotaTracker> quotaTrackerProvider,
      Provider<LastModifiedLookup> lastModifiedLookupProvider,
      Provider<PreferenceStore> preferenceStoreProvider,
      Provider<ResponseListener> responseListenerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.clientControllerProvider = clientControllerProvider;
    this.connectionManagerProvider = connectionManagerProvider;
    this.dataCompressionProvider = dataCompressionProvider;
    this.connectionDetailsProvider = connectionDetailsProvider;
    this.cacheTunerProvider = cacheTunerProvider;
    this.usageTrackerProvider = usageTrackerProvider;
    this.proxyServerProvider = proxyServerProvider;
    this.stateListenerProvider = stateListenerProvider;
    this.clientControlProvider = clientControlProvider;
    this.preferenceServiceProvider = preferenceServiceProvider;
    this.repositoriesProvider = repositoriesProvider;
    this.dcpTestThreadProvider = dcpTestThreadProvider;
    this.resultCallbackProvider = resultCallbackProvider;
    this.dcpAddressStateProvider = dcpAddressStateProvider;
    this.dcpTestCallbackProvider = dcpTestCallbackProvider;
    this.deviceInfoProvider = deviceInfoProvider;
    this.networkPolicyProvider = networkPolicyProvider;
    this.appRestrictionFilterProvider = appRestrictionFilterProvider;
    this.quotaTrackerProvider = quotaTrackerProvider;
    this.lastModifiedLookupProvider = lastModifiedLookupProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
    this.responseListenerProvider = responseListenerProvider;
  }

  @Override
  public ProxyContext get() {
    // Every provider is asked for a value on each call, in the order the constructor arguments are
    // declared. A provider that builds a new object per get() therefore yields fresh instances
    // every time this factory is invoked.
    Context context = contextProvider.get();
    ClientController clientController = clientControllerProvider.get();
    ConnectionStateManager connectionManager = connectionManagerProvider.get();
    DataCompressionProxyManager dataCompressionProxyManager = dataCompressionProvider.get();
    ConnectionDetailsManager connectionDetailsManager = connectionDetailsProvider.get();
    CacheTuner cacheTuner = cacheTunerProvider.get();
    UsageTracker usageTracker = usageTrackerProvider.get();
    ProxyServer proxyServer = proxyServerProvider.get();
    StateListener stateListener = stateListenerProvider.get();
    ClientControl clientControl = clientControlProvider.get();
    PreferenceService preferenceService = preferenceServiceProvider.get();
    Repositories repositories = repositoriesProvider.get();
    DcpTestThread dcpTestThread = dcpTestThreadProvider.get();
    ResultCallback resultCallback = resultCallbackProvider.get();
    DcpAddressState dcpAddressState = dcpAddressStateProvider.get();
    DcpTestCallback dcpTestCallback = dcpTestCallbackProvider.get();
    TelephonyDeviceInfo deviceInfo = deviceInfoProvider.get();
    NetworkPolicy networkPolicy = networkPolicyProvider.get();
    AppRestrictionFilter appRestrictFilter = appRestrictionFilterProvider.get();
    QuotaTracker quotaTracker = quotaTrackerProvider.get();
    LastModifiedLookup lastModifiedLookup = lastModifiedLookupProvider.get();
    PreferenceStore preferenceStore = preferenceStoreProvider.get();
    ResponseListener responseListener = responseListenerProvider.get();
    // Only the repository from Repositories is passed on, not the holder itself. The
    // ContextHolder is built fresh around the same context on each call, so it always wraps
    // exactly the Context obtained above.
    TrafficRedirectController proxyPlatformApi = new TrafficRedirectController(context, clientController, connectionManager, dataCompressionProxyManager, connectionDetailsManager, cacheTuner, usageTracker, proxyServer, stateListener, clientControl, preferenceService, repositories.getUserStatistics(), dcpTestThread, resultCallback, dcpAddressState, dcpTestCallback, deviceInfo, networkPolicy, appRestrictFilter, new app.cache.manager.ContextHolder(context), quotaTracker, lastModifiedLookup, preferenceStore, responseListener);
    // Logging uses the implementation's toString, so an expensive or failing toString would affect
    // every provision.
    AppModule.LOG.debug("provideProxyPlatformAPI: {}", proxyPlatformApi);
    // The captive-portal checks (CaptivePortalCheckTaskService, the Secure Wi-Fi screen and intent
    // service) probe through this platform.
    CaptivePortalDetector.captivePortalTester = new CaptivePortalTester(proxyPlatformApi, new ServerHolder(), context);
    // Dagger's guard for non-nullable provisions. The object was just constructed, so in practice
    // it never fails here.
    return Preconditions.checkNotNull(proxyPlatformApi, "Cannot return null from a non-@Nullable @Provides method");
  }
}
