package app.di;

import android.content.Context;

import app.account.ServiceDescriptor;
import app.agent.CacheStore;
import app.agent.TelephonyDeviceInfo;
import app.agent.QuotaTracker;
import app.agent.ReportFileProvider;
import app.agent.ResponseListener;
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
import app.entity.StorageService;
import app.network.captiveprobe.DcpTestCallback;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.preferences.SurveyManager;
import agent.console.ConnectionState;
import agent.console.ControlMessageSender;
import agent.console.MmcIntervals;
import agent.console.PostLogScheduler;
import agent.console.XmlSerializer;
import data.node.JsonParser;
import datausage.store.BlacklistDao;
import datausage.store.SyncCallback;
import app.billing.product.BillingMethodProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory that builds a CacheEngineService from thirty-two injected providers. It holds
 * only providers, so nothing is resolved until get() is called.
 */
public final class BufferManager implements Factory<CacheEngineService> {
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

    /**
     * The parameter order here, the field order and the argument order in get() must match.
     * Swapping two providers of the same generic type would still compile but wire the wrong
     * dependency.
     */
    public BufferManager(Provider<Context> contextProvider, Provider<ConnectionStateManager> connectionStateManagerProvider, Provider<ConnectionState> connectionStateProvider, Provider<ServiceDescriptor> serviceDescriptorProvider, Provider<PreferenceService> preferenceServiceProvider, Provider<ConnectionStore> connectionStoreProvider, Provider<StorageService> storageServiceProvider, Provider<TelephonyDeviceInfo> deviceInfoProvider, Provider<Repositories> repositoriesProvider, Provider<DatabaseAccessor> databaseAccessorProvider, Provider<DcpTestCallback> dcpTestCallbackProvider, Provider<ConnectionDetailsManager> connectionDetailsManagerProvider, Provider<BlacklistDao> blacklistDaoProvider, Provider<SchemaAccessorApi> schemaAccessorApiProvider, Provider<ResponseListener> responseListenerProvider, Provider<CacheManagerControl> cacheManagerControlProvider, Provider<SyncCallback> syncCallbackProvider, Provider<JsonParser> jsonParserProvider, Provider<NetworkPolicy> networkPolicyProvider, Provider<QuotaTracker> quotaTrackerProvider, Provider<ControlMessageSender> controlMessageSenderProvider, Provider<PostLogScheduler> postLogSchedulerProvider, Provider<MmcIntervals> mmcIntervalsProvider, Provider<VpnServiceCallbacks> vpnServiceCallbacksProvider, Provider<AbstractCacheHandler> cacheHandlerProvider, Provider<CacheStore> cacheStoreProvider, Provider<XmlSerializer> xmlSerializerProvider, Provider<ReportFileProvider> reportFileProviderProvider, Provider<MelvinorSettings> melvinorSettingsProvider, Provider<SurveyManager> surveyManagerProvider, Provider<ClientControl> clientControlProvider, Provider<BillingMethodProvider> billingMethodProviderProvider) {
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

    /**
     * Each call builds a new CacheEngineService and calls get() on every provider in declaration
     * order. Whether a dependency is shared or fresh depends on how its own provider is scoped,
     * not on this factory. A provider that throws aborts construction, and the providers after it
     * are not consulted.
     */
    @Override
    public CacheEngineService get() {
        // The argument list is positional and must follow the CacheEngineService constructor
        // exactly. Adding a dependency means updating the field, the constructor and this call
        // together.
        return new CacheEngineService(this.contextProvider.get(), this.connectionStateManagerProvider.get(), this.connectionStateProvider.get(), this.serviceDescriptorProvider.get(), this.preferenceServiceProvider.get(), this.connectionStoreProvider.get(), this.storageServiceProvider.get(), this.deviceInfoProvider.get(), this.repositoriesProvider.get(), this.databaseAccessorProvider.get(), this.dcpTestCallbackProvider.get(), this.connectionDetailsManagerProvider.get(), this.blacklistDaoProvider.get(), this.schemaAccessorApiProvider.get(), this.responseListenerProvider.get(), this.cacheManagerControlProvider.get(), this.syncCallbackProvider.get(), this.jsonParserProvider.get(), this.networkPolicyProvider.get(), this.quotaTrackerProvider.get(), this.controlMessageSenderProvider.get(), this.postLogSchedulerProvider.get(), this.mmcIntervalsProvider.get(), this.vpnServiceCallbacksProvider.get(), this.cacheHandlerProvider.get(), this.cacheStoreProvider.get(), this.xmlSerializerProvider.get(), this.reportFileProviderProvider.get(), this.melvinorSettingsProvider.get(), this.surveyManagerProvider.get(), this.clientControlProvider.get(), this.billingMethodProviderProvider.get());
    }
}
