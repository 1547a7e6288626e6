package app.cache.di;

import android.content.Context;

import agent.console.ConnectionState;
import agent.console.ControlMessageSender;
import agent.console.MmcIntervals;
import agent.console.PostLogScheduler;
import agent.console.XmlSerializer;
import app.account.ServiceDescriptor;
import app.agent.CacheStore;
import app.agent.TelephonyDeviceInfo;
import app.agent.QuotaTracker;
import app.agent.ReportFileProvider;
import app.agent.ResponseListener;
import app.billing.product.BillingMethodProvider;
import app.cache.base.AbstractCacheHandler;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.cache.manager.CacheManagerControl;
import app.cache.manager.ClientControl;
import app.cache.manager.ConnectionStore;
import app.cache.manager.VpnServiceCallbacks;
import app.client.DatabaseAccessor;
import app.client.Repositories;
import app.client.SchemaAccessorApi;
import app.di.CacheEngineService;
import app.di.MelvinorSettings;
import app.entity.StorageService;
import app.network.captiveprobe.DcpTestCallback;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.preferences.SurveyManager;
import dagger.internal.Factory;
import data.node.JsonParser2;
import datausage.store.BlacklistDao;
import datausage.store.SyncCallback;

import javax.inject.Provider;

/**
 * Builds a new CacheEngineService from its thirty-two providers on each get() call.
 */
public final class ServiceFactory2 implements Factory<CacheEngineService> {
  public final Provider<Context> contextProvider;

  public final Provider<ConnectionStateManager> cacheContextProvider;

  public final Provider<ConnectionState> mmcContextProvider;

  public final Provider<ServiceDescriptor> storeProvider;

  public final Provider<PreferenceService> configProvider;

  public final Provider<ConnectionStore> sharedPreferenceStoreProvider;

  public final Provider<StorageService> serviceProvider;

  public final Provider<TelephonyDeviceInfo> infoProvider;

  public final Provider<Repositories> loggingServiceProvider;

  public final Provider<DatabaseAccessor> controllerProvider;

  public final Provider<DcpTestCallback> datacompressionProxyTesterProvider;

  public final Provider<ConnectionDetailsManager> cacheDnsPropertiesProvider;

  public final Provider<BlacklistDao> blacklistDaoProvider;

  public final Provider<SchemaAccessorApi> schemaInfoProvider;

  public final Provider<ResponseListener> requestPerformerProvider;

  public final Provider<CacheManagerControl> serviceManagerProvider;

  public final Provider<SyncCallback> storeSynchronizerProvider;

  public final Provider<JsonParser2> jsonParserProvider;

  public final Provider<NetworkPolicy> networkPolicyProviderProvider;

  public final Provider<QuotaTracker> quotaProvider;

  public final Provider<ControlMessageSender> protocolHandlerProvider;

  public final Provider<PostLogScheduler> postLogSchedulerProvider;

  public final Provider<MmcIntervals> pollDataProvider;

  public final Provider<VpnServiceCallbacks> vpnServiceCallbacksProvider;

  public final Provider<AbstractCacheHandler> cacheFileProvider;

  public final Provider<CacheStore> cacheManagerProvider;

  public final Provider<XmlSerializer> storeFactoryProvider;

  public final Provider<ReportFileProvider> networkSettingsProvider;

  public final Provider<MelvinorSettings> settingsProvider;

  public final Provider<SurveyManager> surveyManagerProvider;

  public final Provider<ClientControl> simRestrictionsProvider;

  public final Provider<BillingMethodProvider> timerProvider;

  public ServiceFactory2(Provider<Context> contextProvider,
      Provider<ConnectionStateManager> cacheContextProvider,
      Provider<ConnectionState> mmcContextProvider,
      Provider<ServiceDescriptor> storeProvider,
      Provider<PreferenceService> configProvider,
      Provider<ConnectionStore> sharedPreferenceStoreProvider,
      Provider<StorageService> serviceProvider,
      Provider<TelephonyDeviceInfo> infoProvider,
      Provider<Repositories> loggingServiceProvider,
      Provider<DatabaseAccessor> controllerProvider,
      Provider<DcpTestCallback> datacompressionProxyTesterProvider,
      Provider<ConnectionDetailsManager> cacheDnsPropertiesProvider,
      Provider<BlacklistDao> blacklistDaoProvider,
      Provider<SchemaAccessorApi> schemaInfoProvider,
      Provider<ResponseListener> requestPerformerProvider,
      Provider<CacheManagerControl> serviceManagerProvider,
      Provider<SyncCallback> storeSynchronizerProvider,
      Provider<JsonParser2> jsonParserProvider,
      Provider<NetworkPolicy> networkPolicyProviderProvider,
      Provider<QuotaTracker> quotaProvider,
      Provider<ControlMessageSender> protocolHandlerProvider,
      Provider<PostLogScheduler> postLogSchedulerProvider,
      Provider<MmcIntervals> pollDataProvider,
      Provider<VpnServiceCallbacks> vpnServiceCallbacksProvider,
      Provider<AbstractCacheHandler> cacheFileProvider,
      Provider<CacheStore> cacheManagerProvider,
      Provider<XmlSerializer> storeFactoryProvider,
      Provider<ReportFileProvider> networkSettingsProvider,
      Provider<MelvinorSettings> settingsProvider,
      Provider<SurveyManager> surveyManagerProvider,
      Provider<ClientControl> simRestrictionsProvider,
      Provider<BillingMethodProvider> timerProvider) {
    this.contextProvider = contextProvider;
    this.cacheContextProvider = cacheContextProvider;
    this.mmcContextProvider = mmcContextProvider;
    this.storeProvider = storeProvider;
    this.configProvider = configProvider;
    this.sharedPreferenceStoreProvider = sharedPreferenceStoreProvider;
    this.serviceProvider = serviceProvider;
    this.infoProvider = infoProvider;
    this.loggingServiceProvider = loggingServiceProvider;
    this.controllerProvider = controllerProvider;
    this.datacompressionProxyTesterProvider = datacompressionProxyTesterProvider;
    this.cacheDnsPropertiesProvider = cacheDnsPropertiesProvider;
    this.blacklistDaoProvider = blacklistDaoProvider;
    this.schemaInfoProvider = schemaInfoProvider;
    this.requestPerformerProvider = requestPerformerProvider;
    this.serviceManagerProvider = serviceManagerProvider;
    this.storeSynchronizerProvider = storeSynchronizerProvider;
    this.jsonParserProvider = jsonParserProvider;
    this.networkPolicyProviderProvider = networkPolicyProviderProvider;
    this.quotaProvider = quotaProvider;
    this.protocolHandlerProvider = protocolHandlerProvider;
    this.postLogSchedulerProvider = postLogSchedulerProvider;
    this.pollDataProvider = pollDataProvider;
    this.vpnServiceCallbacksProvider = vpnServiceCallbacksProvider;
    this.cacheFileProvider = cacheFileProvider;
    this.cacheManagerProvider = cacheManagerProvider;
    this.storeFactoryProvider = storeFactoryProvider;
    this.networkSettingsProvider = networkSettingsProvider;
    this.settingsProvider = settingsProvider;
    this.surveyManagerProvider = surveyManagerProvider;
    this.simRestrictionsProvider = simRestrictionsProvider;
    this.timerProvider = timerProvider;
  }

  @Override
  public CacheEngineService get() {
    return new CacheEngineService(contextProvider.get(),
        cacheContextProvider.get(),
        mmcContextProvider.get(),
        storeProvider.get(),
        configProvider.get(),
        sharedPreferenceStoreProvider.get(),
        serviceProvider.get(),
        infoProvider.get(),
        loggingServiceProvider.get(),
        controllerProvider.get(),
        datacompressionProxyTesterProvider.get(),
        cacheDnsPropertiesProvider.get(),
        blacklistDaoProvider.get(),
        schemaInfoProvider.get(),
        requestPerformerProvider.get(),
        serviceManagerProvider.get(),
        storeSynchronizerProvider.get(),
        jsonParserProvider.get(),
        networkPolicyProviderProvider.get(),
        quotaProvider.get(),
        protocolHandlerProvider.get(),
        postLogSchedulerProvider.get(),
        pollDataProvider.get(),
        vpnServiceCallbacksProvider.get(),
        cacheFileProvider.get(),
        cacheManagerProvider.get(),
        storeFactoryProvider.get(),
        networkSettingsProvider.get(),
        settingsProvider.get(),
        surveyManagerProvider.get(),
        simRestrictionsProvider.get(),
        timerProvider.get());
  }
}
