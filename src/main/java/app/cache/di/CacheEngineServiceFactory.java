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
import data.node.JsonParser;
import datausage.store.BlacklistDao;
import datausage.store.SyncCallback;

import javax.inject.Provider;

/**
 * Builds a new CacheEngineService from its thirty-two providers on each get() call.
 */
public final class CacheEngineServiceFactory implements Factory<CacheEngineService> {
  public final Provider<Context> contextProvider;

  public final Provider<ConnectionStateManager> connectionStateManagerProvider;

  public final Provider<ConnectionState> connectionStateProvider;

  public final Provider<ServiceDescriptor> serviceDescriptorProvider;

  public final Provider<PreferenceService> preferenceServiceProvider;

  public final Provider<ConnectionStore> connectionStoreProvider;

  public final Provider<StorageService> storageServiceProvider;

  public final Provider<TelephonyDeviceInfo> deviceInfoProvider;

  public final Provider<Repositories> repositoriesProvider;

  public final Provider<DatabaseAccessor> databaseAccessorProvider;

  public final Provider<DcpTestCallback> dcpTestCallbackProvider;

  public final Provider<ConnectionDetailsManager> connectionDetailsManagerProvider;

  public final Provider<BlacklistDao> blacklistDaoProvider;

  public final Provider<SchemaAccessorApi> schemaAccessorApiProvider;

  public final Provider<ResponseListener> responseListenerProvider;

  public final Provider<CacheManagerControl> cacheManagerControlProvider;

  public final Provider<SyncCallback> syncCallbackProvider;

  public final Provider<JsonParser> jsonParserProvider;

  public final Provider<NetworkPolicy> networkPolicyProvider;

  public final Provider<QuotaTracker> quotaTrackerProvider;

  public final Provider<ControlMessageSender> controlMessageSenderProvider;

  public final Provider<PostLogScheduler> postLogSchedulerProvider;

  public final Provider<MmcIntervals> mmcIntervalsProvider;

  public final Provider<VpnServiceCallbacks> vpnServiceCallbacksProvider;

  public final Provider<AbstractCacheHandler> cacheHandlerProvider;

  public final Provider<CacheStore> cacheStoreProvider;

  public final Provider<XmlSerializer> xmlSerializerProvider;

  public final Provider<ReportFileProvider> reportFileProviderProvider;

  public final Provider<MelvinorSettings> melvinorSettingsProvider;

  public final Provider<SurveyManager> surveyManagerProvider;

  public final Provider<ClientControl> clientControlProvider;

  public final Provider<BillingMethodProvider> billingMethodProviderProvider;

  public CacheEngineServiceFactory(Provider<Context> contextProvider,
      Provider<ConnectionStateManager> connectionStateManagerProvider,
      Provider<ConnectionState> connectionStateProvider,
      Provider<ServiceDescriptor> serviceDescriptorProvider,
      Provider<PreferenceService> preferenceServiceProvider,
      Provider<ConnectionStore> connectionStoreProvider,
      Provider<StorageService> storageServiceProvider,
      Provider<TelephonyDeviceInfo> deviceInfoProvider,
      Provider<Repositories> repositoriesProvider,
      Provider<DatabaseAccessor> databaseAccessorProvider,
      Provider<DcpTestCallback> dcpTestCallbackProvider,
      Provider<ConnectionDetailsManager> connectionDetailsManagerProvider,
      Provider<BlacklistDao> blacklistDaoProvider,
      Provider<SchemaAccessorApi> schemaAccessorApiProvider,
      Provider<ResponseListener> responseListenerProvider,
      Provider<CacheManagerControl> cacheManagerControlProvider,
      Provider<SyncCallback> syncCallbackProvider,
      Provider<JsonParser> jsonParserProvider,
      Provider<NetworkPolicy> networkPolicyProvider,
      Provider<QuotaTracker> quotaTrackerProvider,
      Provider<ControlMessageSender> controlMessageSenderProvider,
      Provider<PostLogScheduler> postLogSchedulerProvider,
      Provider<MmcIntervals> mmcIntervalsProvider,
      Provider<VpnServiceCallbacks> vpnServiceCallbacksProvider,
      Provider<AbstractCacheHandler> cacheHandlerProvider,
      Provider<CacheStore> cacheStoreProvider,
      Provider<XmlSerializer> xmlSerializerProvider,
      Provider<ReportFileProvider> reportFileProviderProvider,
      Provider<MelvinorSettings> melvinorSettingsProvider,
      Provider<SurveyManager> surveyManagerProvider,
      Provider<ClientControl> clientControlProvider,
      Provider<BillingMethodProvider> billingMethodProviderProvider) {
    this.contextProvider = contextProvider;
    this.connectionStateManagerProvider = connectionStateManagerProvider;
    this.connectionStateProvider = connectionStateProvider;
    this.serviceDescriptorProvider = serviceDescriptorProvider;
    this.preferenceServiceProvider = preferenceServiceProvider;
    this.connectionStoreProvider = connectionStoreProvider;
    this.storageServiceProvider = storageServiceProvider;
    this.deviceInfoProvider = deviceInfoProvider;
    this.repositoriesProvider = repositoriesProvider;
    this.databaseAccessorProvider = databaseAccessorProvider;
    this.dcpTestCallbackProvider = dcpTestCallbackProvider;
    this.connectionDetailsManagerProvider = connectionDetailsManagerProvider;
    this.blacklistDaoProvider = blacklistDaoProvider;
    this.schemaAccessorApiProvider = schemaAccessorApiProvider;
    this.responseListenerProvider = responseListenerProvider;
    this.cacheManagerControlProvider = cacheManagerControlProvider;
    this.syncCallbackProvider = syncCallbackProvider;
    this.jsonParserProvider = jsonParserProvider;
    this.networkPolicyProvider = networkPolicyProvider;
    this.quotaTrackerProvider = quotaTrackerProvider;
    this.controlMessageSenderProvider = controlMessageSenderProvider;
    this.postLogSchedulerProvider = postLogSchedulerProvider;
    this.mmcIntervalsProvider = mmcIntervalsProvider;
    this.vpnServiceCallbacksProvider = vpnServiceCallbacksProvider;
    this.cacheHandlerProvider = cacheHandlerProvider;
    this.cacheStoreProvider = cacheStoreProvider;
    this.xmlSerializerProvider = xmlSerializerProvider;
    this.reportFileProviderProvider = reportFileProviderProvider;
    this.melvinorSettingsProvider = melvinorSettingsProvider;
    this.surveyManagerProvider = surveyManagerProvider;
    this.clientControlProvider = clientControlProvider;
    this.billingMethodProviderProvider = billingMethodProviderProvider;
  }

  @Override
  public CacheEngineService get() {
    return new CacheEngineService(contextProvider.get(),
        connectionStateManagerProvider.get(),
        connectionStateProvider.get(),
        serviceDescriptorProvider.get(),
        preferenceServiceProvider.get(),
        connectionStoreProvider.get(),
        storageServiceProvider.get(),
        deviceInfoProvider.get(),
        repositoriesProvider.get(),
        databaseAccessorProvider.get(),
        dcpTestCallbackProvider.get(),
        connectionDetailsManagerProvider.get(),
        blacklistDaoProvider.get(),
        schemaAccessorApiProvider.get(),
        responseListenerProvider.get(),
        cacheManagerControlProvider.get(),
        syncCallbackProvider.get(),
        jsonParserProvider.get(),
        networkPolicyProvider.get(),
        quotaTrackerProvider.get(),
        controlMessageSenderProvider.get(),
        postLogSchedulerProvider.get(),
        mmcIntervalsProvider.get(),
        vpnServiceCallbacksProvider.get(),
        cacheHandlerProvider.get(),
        cacheStoreProvider.get(),
        xmlSerializerProvider.get(),
        reportFileProviderProvider.get(),
        melvinorSettingsProvider.get(),
        surveyManagerProvider.get(),
        clientControlProvider.get(),
        billingMethodProviderProvider.get());
  }
}
