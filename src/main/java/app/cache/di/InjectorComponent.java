/*
 * Wires the app's object graph and hands its parts out. initialize turns the app module and the
 * network module from a Builder into providers, giving each factory the providers assigned before
 * it. It wraps each Provider field in DoubleCheck, so that field's object is built on the first
 * get() and the same instance is returned to every later caller of this component. The private
 * inject helpers copy those cached objects into the public fields of the activities, services,
 * fragments, receivers and helpers passed to the public inject methods, and the get methods return
 * the same objects directly. Several factories are held without a DoubleCheck wrapper and serve
 * only as inputs to other providers. Sharing holds within one component only: create builds a new
 * component, with its own caches, from an app module.
 */
package app.cache.di;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvinor.welviza.preload.ActivateMe;
import com.melvinor.welviza.preload.DataOptimizerMainScreen;
import com.melvinor.welviza.preload.DataOptimizerMainScreenImpl;
import com.melvinor.welviza.preload.EULAActivity;
import com.melvinor.welviza.preload.EulaService;
import com.melvinor.welviza.preload.PreloadServiceManager;
import com.melvinor.welviza.preload.PreloadSettings;
import com.melvinor.welviza.preload.PreloadSoftwareUpdateCheckIntentService;
import com.melvinor.welviza.preload.PreloadVpnServiceManager;
import com.melvinor.welviza.preload.smf.PubSubLicenseRefreshService;
import com.melvinor.welviza.preload.smf.PubSubNotificationReceiver;
import com.melvinor.sprint.valrovo.wifisecurity.PreloadValroVoSettings;
import com.velledex.billing.services.BaseProductIntentService;
import com.velledex.billing.services.RetryServerIntentService;
import com.velledex.billing.services.ValroVoRetryServerIntentService;
import com.velledex.cacheengine.CacheService;
import com.velledex.cacheengine.StatisticsProvider;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.cacheengine.app.blacklist.DomainBlacklistDialogActivity;
import com.velledex.cacheengine.app.welviza.WelviZaActivity;
import com.velledex.cacheengine.app.welviza.SimpleWelviZaActivity;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaverActivity;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaversPreferenceFragment;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.ManageSpaceActivity;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.cacheengine.app.misc.SettingsActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.app.safeweb.SimpleSafeWebPreferenceFragment;
import com.velledex.cacheengine.app.valrovo.SimpleValroVoActivity;
import com.velledex.cacheengine.app.trial.SimpleIconTextActivity;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostActivity;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostPreferenceFragment;
import com.velledex.cacheengine.app.wifisecurity.DoNotWarnListActivity;
import com.velledex.cacheengine.app.wifisecurity.NotificationHandlerActivity;
import com.velledex.cacheengine.app.wifisecurity.ValroVoHeadsUpNotificationBroadcastReceiver;
import com.velledex.cacheengine.app.wifisecurity.ValroVoIntentService;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;
import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;
import com.velledex.cacheengine.firebase.MelvinorFirebaseMessagingService;
import com.velledex.cacheengine.manager.CaptivePortalCheckTaskService;
import com.velledex.cacheengine.manager.ClientController;
import com.velledex.cacheengine.manager.EventNotificationManagerProvider;
import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.cacheengine.manager.ScreenReceiver;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerIntentService;
import com.velledex.cacheengine.manager.SoftwareUpdateCheckIntentService;
import com.velledex.cacheengine.manager.SoftwareUpdateManager;
import com.velledex.cacheengine.manager.WifiSessionListenerIntentService;
import com.velledex.cacheengine.permissions.PermissionRequestActivity;
import com.velledex.cacheengine.preference.DnsPreference;
import com.velledex.cacheengine.preference.VersionDialogPreference;
import com.velledex.cacheengine.ui.mitm.MITMWarningActivity;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.vpn.VpnPromptActivity;
import com.velledex.cacheengine.vpn.VpnSetupWizardActivity;
import com.velledex.cacheengine.wifibonding.CaptivePortalHandlerActivity;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.util.ConnectivityPoller;
import com.velledex.util.GenericNotificationPublisher;
import com.velledex.util.StartServiceJob;
import com.velledex.util.SurveyNotificationPublisher;
import com.velledex.util.UpgradeNotificationPublisher;

import dagger.internal.DoubleCheck;

import app.valrovo.ui.PreloadClientRecord;
import app.reminders.AutoProtectionController;
import app.agent.CacheStore;
import app.agent.CacheTuner;
import app.agent.TelephonyDeviceInfo;
import app.agent.QuotaTracker;
import app.agent.ReportFileProvider;
import app.agent.ResponseListener;
import app.agent.UsageTracker;
import agent.console.ConnectionState;
import agent.console.MmcIntervals;
import agent.console.PostLogScheduler;
import agent.console.XmlSerializer;
import datausage.store.BlacklistDao;
import datausage.store.SyncCallback;
import app.cache.handler.AppIdResolver;
import app.cache.handler.AppRestrictionFilter;
import app.cache.handler.BandwidthManagerFactory;
import app.cache.blacklist.BlacklistUpdaterFactory;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.cache.base.AbstractCacheHandler;
import app.account.ServiceDescriptor;
import app.events.EventTracker;
import app.billing.ProductManagerFactory;
import billing.smf.provider.SmfService;
import app.entity.StorageService;
import app.client.DatabaseAccessor;
import app.client.Repositories;
import app.client.SchemaAccessorApi;
import optimization.CapabilityCheckerFactory;
import app.di.AccessibilityTestResultsFactory;
import app.di.ActivationHandlerFactory;
import app.di.AppComponentFactory;
import app.di.AppModule;
import app.di.AppNameResolverFactory;
import app.di.FenraNixFilterFactory;
import app.di.FenraNixNotifierFactory;
import app.di.FenraNixTesterFactory;
import app.di.FenraNixTrackerFactory;
import app.di.CacheEngineContextFactory;
import app.di.BitrateManagerFactory;
import app.di.CacheUsageDataSourceFactory;
import app.di.CacheUsageManagerFactory;
import app.di.ClientControllerFactory;
import app.di.ClockFactory;
import app.di.ConfigFactory;
import app.di.ConnectionClassManagerFactory;
import app.di.ConnectionDetailsFactory;
import app.di.ConnectionFactory;
import app.di.ConnectionInfoFactory;
import app.di.ContextFactory;
import app.di.ContextHolderFactory;
import app.di.DataCompressionFactory;
import app.di.DataCompressionProxyManagerFactory;
import app.di.DataUsageSourceFactory;
import app.di.DevicePlatformFactory;
import app.di.DirectoryReaderFactoryProvider;
import app.di.DirectoryReaderProvider;
import app.di.DomainBlacklistDataSourceFactory;
import app.di.DomainBlacklistFactory;
import app.di.DomainBlacklistUpdaterFactory;
import app.di.EffectiveOptimizationLevelApiFactory;
import app.di.EmptyStateFactory;
import app.di.EventBusFactory;
import app.di.EventNotificationRegistryFactory;
import app.di.GpsLocationFactory;
import app.di.JsonParserFactory;
import app.di.LocalDataStoreFactory;
import app.di.MmcContextFactory;
import app.di.MmcIoIntervalsFactory;
import app.di.MmcIoSchedulerFactory;
import app.di.MelvinorSettings;
import app.di.MelvinorSharedPrefsApiFactory;
import app.di.NetworkPreferencesFactory;
import app.di.NotificationStateFactory;
import app.di.ObjectStoreManagerFactory;
import app.di.PeriodicCheckFactory;
import app.di.PermissionNotifierFactory;
import app.di.PreferenceChangeListenerFactory;
import app.di.PreferenceDefaultsFactory;
import app.di.PreferenceStoreFactory;
import app.di.PreferenceValidatorFactory;
import app.di.ProcReaderApiFactory;
import app.di.ProtocolHandlerFactory;
import app.di.ProxyConfigFactory;
import app.di.ProxyPlatformApiFactory;
import app.di.ProxyPolicyFactory;
import app.di.ProxyServiceManagerFactory;
import app.di.ProxyTestTaskFactory;
import app.di.RawPreferencesStoreFactory;
import app.di.RawSharedPreferencesFactory;
import app.di.RequestProviderFactory;
import app.di.ResponseEventHandlerFactory;
import app.di.RestrictNetworkManagerFactory;
import app.di.ServerQuotaManagerFactory;
import app.di.ServiceFactory;
import app.di.SettingsBridgeFactory;
import app.di.SharedPreferenceStoreFactory;
import app.di.SharedPreferencesFactory;
import app.di.SharedPrefsListenerFactory;
import app.di.SimRestrictionNotifierFactory;
import app.di.SsidPreferencesFactory;
import app.di.SyncManagerFactory;
import app.di.UsageTrackerFactory;
import app.di.UserActivityManagerFactory;
import app.di.UserSettingsFactory;
import app.daltavel.DaltaVelDialog;
import app.daltavel.SavingsFragment;
import app.daltavel.SettingsFragment;
import app.daltavel.StatisticsFragment;
import app.cache.manager.CacheManagerControl;
import app.cache.manager.ConnectionManagerFactory;
import app.cache.manager.ConnectionStore;
import app.cache.manager.HandlerFactory;
import app.cache.manager.DefaultServiceFactory;
import agent.console.ServiceHost;
import app.cache.manager.DormancyController;
import app.cache.manager.EventNotificationRegistry;
import app.cache.manager.PrivacyToggle;
import app.cache.manager.ManagerFactory;
import app.cache.manager.PermissionListener;
import app.cache.manager.ResultCallback;
import app.cache.manager.ValroVoMarker;
import app.cache.manager.ProxyHandler;
import app.cache.manager.SecurityServiceProvider;
import app.cache.manager.ServiceBundle;
import app.cache.manager.ServiceControllerFactory;
import app.cache.manager.ClientControl;
import app.cache.manager.ServiceProvider;
import app.cache.manager.SsidCountRecorder;
import app.cache.manager.StateListener;
import app.cache.manager.VpnServiceCallbacks;
import app.cache.manager.WifiPrivacyController;
import app.cache.manager.WifiTrackerFactory;
import app.core.wifi.WifiNetworkManager;
import fenranix.notify.FenraNixTester;
import fenranix.notify.PackageNotifier;
import fenranix.notify.PendingNotifications;
import fenranix.notify.UidFilterPolicy;
import app.welviza.ui.HomePresenter;
import app.wifisecurity.ui.WebViewFragment;
import data.node.JsonParser;
import app.lifecycle.NotificationOverlayManager;
import app.lifecycle.StateHolder;
import app.network.captiveprobe.DcpAddressState;
import app.network.captiveprobe.DcpTestCallback;
import app.network.captiveprobe.DcpTestThread;
import app.network.captiveprobe.ProxyServer;
import app.network.captiveprobe.ProxyContext;
import app.network.captiveprobe.SessionListener;
import app.billing.product.BillingMethodProvider;
import app.preferences.CachedPreferences;
import app.preferences.Clock;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceService;
import app.preferences.PreferenceStore;
import app.preferences.PreferenceValidator;
import app.preferences.SurveyLifecycle;
import app.preferences.SurveyManager;
import app.preferences.SurveyPrompter;
import app.preferences.SurveyScheduler;
import app.preferences.TrackingSink;
import app.cache.files.LastModifiedLookup;
import app.cache.files.ReaderOpener;
import app.activity.ActivityUpdateManager;

import javax.inject.Provider;

/**
 * Each public inject and get method below overrides PreloadComponent. Every inject method forwards
 * to a private helper that assigns the instance's fields in the listed order and returns that same
 * instance. The public wrappers drop that return value, so a caller sees the result only as filled
 * fields on the object it passed in. Each get method returns the cached object of one provider,
 * the same object handed to injected classes.
 */
@SuppressWarnings("unchecked")
public final class InjectorComponent implements PreloadComponent {
  /**
   * Context from ContextFactory over the app module. Because DoubleCheck caches it, every factory
   * and inject helper that reads it receives one Context object for the life of this component,
   * including ProxyHandler, which stores it directly as context.
   */
  public Provider<Context> contextProvider;

  /**
   * Raw SharedPreferences from RawSharedPreferencesFactory, read by RawPreferencesStoreFactory and
   * PreferenceChangeListenerFactory. Java names are case sensitive: SharedPreferencesProvider near
   * the end of the field list is a different field of the same type. It is built by
   * SharedPreferencesFactory from sharedPreferenceStoreProvider and cached separately, so the two
   * must not be swapped when wiring a new factory.
   */
  public Provider<SharedPreferences> sharedPreferencesProvider;

  /**
   * PreferenceStore built over the raw SharedPreferences. SharedPreferenceStoreProvider further
   * down has the same type but is built over the CachedPreferences, so the compiler accepts either
   * wherever a PreferenceStore provider is expected; choose by field name, since each is built and
   * cached on its own. UserSettingsFactory, SyncManagerFactory and PreferenceChangeListenerFactory
   * read this one.
   */
  public Provider<PreferenceStore> RawPreferencesStoreProvider;

  /**
   * Defaults from PreferenceDefaultsFactory. The CachedPreferences, the validator, the combined
   * PreferenceService, the ValroVo component factory, the MelvinorSettings factory and the
   * change-listener factory all take it, so a change to the defaults reaches each of them through
   * this one cached object.
   */
  public Provider<PreferenceResolver> preferenceDefaultsProvider;

  /**
   * ResponseListener from EventBusFactory. Injected classes store it as eventBus,
   * connectivityMonitor, packageListenerRegistry or responseListener. Factories from
   * BitrateManagerFactory to ProxyPlatformApiFactory take it, and all of them share this one
   * cached object.
   */
  public Provider<ResponseListener> eventBusProvider;

  /**
   * CachedPreferences built by UserSettingsFactory from the raw store, the defaults and the event
   * bus, so those three are assigned before it. The first letter is lower case. The next field,
   * SharedPreferenceStoreProvider, is a separate provider that takes this one as its input, as
   * does SharedPreferencesFactory.
   */
  public Provider<CachedPreferences> sharedPreferenceStoreProvider;

  public Provider<PreferenceStore> SharedPreferenceStoreProvider;

  /**
   * PreferenceValidator from PreferenceValidatorFactory, built from the defaults alone.
   * getPreferenceValidator returns this cached object, and the combined PreferenceService factory
   * is given the same provider, so both see one validator.
   */
  public Provider<PreferenceValidator> statsStoreProvider;

  /**
   * End of the preferences chain. Raw SharedPreferences feed the raw store; the raw store,
   * defaults and event bus feed the CachedPreferences; those feed SharedPreferenceStoreProvider;
   * that store, the defaults and the validator feed this PreferenceService. getPreferenceService
   * and many inject helpers hand out this one cached object under names such as moboSharedPrefs,
   * preferences, prefs, store, licenseStore or injectedComponent.
   */
  public Provider<PreferenceService> provideMoboSharedPrefsProvider;

  /**
   * A plain object, not wrapped in DoubleCheck, built from the cached context and preference
   * providers. It is passed only to ProxyPolicyFactory, so no injected class receives it directly.
   */
  public ServiceStateModule serviceStateModule;

  /**
   * PrivacyToggle built by ProxyPolicyFactory from serviceStateModule, and one of the inputs of
   * cacheEngineFactory. getPrivacyToggle returns it. Inject helpers store it as
   * platformRestrictions, updateHelper, networkHelper, notifier, deviceState, statsCollector,
   * serviceJobConfig and other names, all referring to this single cached object.
   */
  public Provider<PrivacyToggle> platformRestrictionsProvider;

  /**
   * SecurityServiceProvider from ManagerProviderFactory over the network module. It takes no
   * provider, but cacheEngineFactory reads it, so it must be assigned before that factory.
   * Injected classes store it as protectionPolicy, receiverProvider, apnConfig, notificationState
   * or broadcastReceiverFactory.
   */
  public Provider<SecurityServiceProvider> broadcastReceiverFactoryProvider;

  /**
   * Unscoped factory whose output goes to both ProvidedAdapterFactory and
   * app.cache.di.ServiceFactory. Each of those two providers caches its own result.
   */
  public CacheEngineFactory cacheEngineFactory;

  /**
   * Client context given to nearly every injected class as clientContext and returned by
   * getServiceDescriptor(). Many data-source factories below depend on it, so it must be built before
   * them.
   */
  public Provider<ServiceDescriptor> ProvidedAdapterProvider;

  /**
   * SchemaAccessorApi from DomainBlacklistDataSourceFactory, built from the context and the client
   * context, so it follows ProvidedAdapterProvider. DomainBlacklistFactory also reads it, and the
   * savings, statistics, debug, support and home screens store it.
   */
  public Provider<SchemaAccessorApi> DomainBlacklistDataSourceFactoryProvider;

  public Provider<Clock> ClockProvider;

  /**
   * Repositories from DataUsageSourceFactory, built from the context, ClockProvider, the
   * PreferenceService and the client context, so ClockProvider is assigned just before it. It is
   * widely shared: the billing retry services, the quota tracker, the SSID counter and many
   * screens all read this single cached instance.
   */
  public Provider<Repositories> DataUsageDataSourceFactoryProvider;

  public Provider<StorageService> ObjectStoreManagerProvider;

  public Provider<ReaderOpener> cacheUsageTrackerProvider;

  public Provider<DatabaseAccessor> CacheUsageDataSourceProvider;

  /**
   * CacheStore built by CacheUsageManagerFactory from cacheUsageTrackerProvider and
   * CacheUsageDataSourceProvider, both assigned just above it. Screens receive it as cacheStore,
   * cacheUsage, accountService, userCredentials, diagnosticsProvider, trafficTracker or
   * locationProvider.
   */
  public Provider<CacheStore> CacheUsageManagerProvider;

  public Provider<DataCompressionProxyManager> DataCompressionProxyManagerProvider;

  /**
   * ConnectionStateManager from CacheEngineContextFactory over
   * DataCompressionProxyManagerProvider, which must be assigned first. Inject helpers store this
   * one cached object as cacheEngineContext, connectionInfoProvider, configProvider,
   * networkMonitor, wifiInfoProvider, dcpSettings and, in CacheService, connectionInfo.
   */
  public Provider<ConnectionStateManager> cacheEngineContextProvider;

  public Provider<ConnectionState> provideNetworkMonitorProvider;

  /**
   * AppIdResolver from AppNameResolverFactory over the context. connectionDetailsHelper,
   * dataSaverHelper and RestrictNetworkManagerFactory read it, and
   * EventNotificationManagerProvider stores it as uidResolver.
   */
  public Provider<AppIdResolver> connectionTrackerProvider;

  /**
   * Unscoped helper, passed straight into BitrateManagerFactory. It is not stored behind a provider of
   * its own.
   */
  public BandwidthManagerFactory connectionDetailsHelper;

  public Provider<CacheTuner> bitrateManagerProvider;

  public Provider<UsageTracker> connectionClassManagerProvider;

  public Provider<DcpAddressState> dcpTestResultsProvider;

  public Provider<QuotaTracker> dataSourceProvider;

  /**
   * Held without DoubleCheck and read only by EffectiveOptimizationLevelApiFactory. It takes the
   * PreferenceService, connectionTrackerProvider and dataSourceProvider, so all three come before
   * it in initialize.
   */
  public CapabilityCheckerFactory dataSaverHelper;

  public Provider<NetworkPolicy> EffectiveOptimizationLevelApiProvider;

  /**
   * SsidCountRecorder from ConnectionInfoFactory over the Repositories. Only
   * SsidPreferencesFactory reads it, so it sits between those two in initialize.
   */
  public Provider<SsidCountRecorder> connectionInfoProvider;

  /**
   * Written with its package because the imported simple name PreferenceStore means
   * app.preferences.PreferenceStore. getPreferenceStore returns this app.agent store. It is also
   * stored as ssidPrefs, valroVoStore, wifiManager, proxyState, deviceInfo, networkInfo,
   * wifiNetworkProvider, cacheFactory, wifiSecurityUtils and, after a cast, wifiNetworkManager.
   */
  public Provider<app.agent.PreferenceStore> ssidPreferencesProvider;

  /**
   * WifiPrivacyController from ManagerFactory, the app.cache.manager factory that takes seven
   * providers and no module. NotificationStateFactory and ProxyTestTaskFactory read it; no inject
   * helper stores it.
   */
  public Provider<WifiPrivacyController> dcpLauncherFactoryProvider;

  /**
   * DcpTestCallback built from dcpLauncherFactoryProvider. getDcpTestCallback returns this cached
   * object, and helpers store it as dcpNotificationState, configStore, dcpHelper or proxyRegistry.
   */
  public Provider<DcpTestCallback> dcpNotificationStateProvider;

  /**
   * Held without DoubleCheck and read only by ConfigFactory, which builds provideUiHelperProvider
   * from it. It needs the context, the PreferenceService and the client context assigned first.
   */
  public NotificationOverlayManagerFactory gpsLocationHelper;

  /**
   * VpnServiceCallbacks from ConfigFactory. Many later factories take it. Inject helpers store it
   * as uiHelper, purchaseManager, notifier, reporter, timeSource or notificationManager, all
   * sharing this cached object.
   */
  public Provider<VpnServiceCallbacks> provideUiHelperProvider;

  /**
   * The imported app.cache.manager ConnectionManagerFactory, held without DoubleCheck and read
   * only by ConnectionDetailsFactory. It takes ten providers, from contextProvider to
   * ssidPreferencesProvider, and each of them must be assigned before it.
   */
  public ConnectionManagerFactory connectionHelper;

  /**
   * ConnectionDetailsManager from ConnectionDetailsFactory over connectionHelper.
   * getConnectionDetailsManager returns it. Services and activities store it as
   * connectionDetailsManager, connectionState, connectionInfo, connectionConfig, captiveState,
   * networkState and similar names.
   */
  public Provider<ConnectionDetailsManager> connectionDetailsManagerProvider;

  /**
   * EventNotificationRegistry from EventNotificationRegistryFactory over the PreferenceService.
   * PermissionNotifierFactory and SimRestrictionNotifierFactory read it. The service managers
   * store it as statsRecorder, and EventNotificationManagerProvider stores it as
   * registrationManager.
   */
  public Provider<EventNotificationRegistry> provideTelephonyHelperProvider;

  /**
   * PermissionListener from PermissionNotifierFactory, read only by TelephonyFactory.
   * provideGpsLocationProvider further down is a different field with a different type.
   */
  public Provider<PermissionListener> gpsLocationProvider;

  /**
   * SmfService from SmfManagerFactory over the network module, built from the client context, the
   * context and the PreferenceService. The telephony, network-bundle, ValroVo component and
   * billing-method factories read it, so it comes before all four.
   */
  public Provider<SmfService> smfManagerProvider;

  /**
   * TelephonyDeviceInfo from TelephonyFactory, built from the context, the PreferenceService,
   * gpsLocationProvider and smfManagerProvider. Helpers store it as telephonyManager,
   * serviceFactory or deviceInfo.
   */
  public Provider<TelephonyDeviceInfo> provideTelephonyManagerProvider;

  /**
   * A plain object, not a provider field, passed as it is to NetworkBundleFactory and
   * CacheEngineServiceFactory. The inject helpers do not read this field; they call the static
   * createProtocolHandler with app instead.
   */
  public ProtocolHandlerFactory protocolHandlerFactory;

  public Provider<PreloadClientRecord> NetworkBundleProvider;

  public Provider<EventTracker> AnalyticsProvider;

  /**
   * ProductManagerFactory from ValroVoComponentFactory over the network module and ten providers.
   * Helpers store this cached object as productManagerFactory, subscriptionProvider,
   * licenseProvider, productProvider or dcpPoller.
   */
  public Provider<ProductManagerFactory> ValroVoComponentFactoryProvider;

  /**
   * MelvinorSettings from SyncManagerFactory. getMelvinorSettings returns it, and ServiceHelper,
   * appComponentFactory and cacheEngineServiceFactory take it. Helpers store it as featureManager,
   * settings, dialogDataFactory or optimizationManager.
   */
  public Provider<MelvinorSettings> melvinorSettingsProvider;

  /**
   * A ServiceHelper object rather than a provider, held without DoubleCheck and read only by
   * ProxyServiceManagerFactory. It takes eight providers ending with melvinorSettingsProvider, so
   * it follows that field in initialize.
   */
  public ServiceHelper mServiceHelperProvider;

  public Provider<StateListener> provideProxyServiceManagerProvider;

  public Provider<ServiceProvider> simRestrictionNotifierProvider;

  /**
   * ResultCallback from DataCompressionFactory. Helpers store it as resultCallback, dcpLauncher or
   * connectionManager, and the ClientControl, app-component and proxy-platform factories take it.
   */
  public Provider<ResultCallback> dataCompressionProvider;

  /**
   * AbstractCacheHandler from ProxyConfigFactory over the context and the ssid store.
   * BaseVpnCacheService and MITMWarningActivity both store it as mITMState, and CacheService
   * stores it as caches, so all three share one object.
   */
  public Provider<AbstractCacheHandler> ProxyConfigProvider;

  /**
   * DormancyController from LocalDataStoreFactory, which needs only the app module. serviceFactory
   * reads it, and the cache and VPN services store it as dormancyController and statHandler.
   */
  public Provider<DormancyController> statHandlerProvider;

  /**
   * Held without DoubleCheck and read only by RequestProviderFactory. It takes eleven providers,
   * ending with statHandlerProvider, so every one of them must be assigned before it.
   */
  public ServiceControllerFactory serviceFactory;

  /**
   * SessionListener from RequestProviderFactory. Helpers store this one cached object as
   * vpnController, resourceStore, pathManager, cacheWriter, captiveNotifier, wifiStateTracker,
   * doubleTapController or sessionListener.
   */
  public Provider<SessionListener> requestProvider;

  public Provider<SurveyScheduler> mPreferenceStoreProvider;

  public Provider<ReportFileProvider> mServiceFactoryProvider;

  public Provider<SurveyManager> mUserActivityManagerProvider;

  /**
   * ClientControl from app.cache.di.ServiceFactory. getClientControl returns it, and
   * appComponentFactory, cacheEngineServiceFactory and ProxyPlatformApiFactory take it. Helpers
   * store it as serviceManagerState, serviceController, proxyManager, trafficStateProvider and
   * other names.
   */
  public Provider<ClientControl> clientControlProvider;

  public Provider<LastModifiedLookup> settingsBridgeProvider;

  public Provider<SurveyPrompter> provideNetworkPreferencesProvider;

  public AppComponentFactory appComponentFactory;

  /**
   * ConnectionStore from SharedPrefsListenerFactory over appComponentFactory. The service managers
   * store it as deviceStateHandler and SoftwareUpdateManager stores it as dcpTester.
   * HandlerFactory and CacheEngineServiceFactory also take it.
   */
  public Provider<ConnectionStore> SharedPrefsListenerProvider;

  public Provider<JsonParser> JsonParserProvider;

  public Provider<XmlSerializer> defaultProvider;

  /**
   * Held without DoubleCheck and read only by PeriodicCheckFactory. It takes ten providers,
   * including SharedPrefsListenerProvider and defaultProvider, so it must come after both.
   */
  public HandlerFactory dcpConfigHelper;

  /**
   * CacheManagerControl from PeriodicCheckFactory over dcpConfigHelper. The service managers store
   * it as autoReenabler, and SoftwareUpdateManager stores it as updateController.
   */
  public Provider<CacheManagerControl> PeriodicCheckProvider;

  /**
   * BlacklistDao from DomainBlacklistFactory over the SchemaAccessorApi and the PreferenceService.
   * blacklistUpdaterFactory reads it, and helpers store it as domainCategories, blockedSitesStore
   * or domainBlacklist.
   */
  public Provider<BlacklistDao> DomainBlacklistProvider;

  /**
   * Held without DoubleCheck and read only by DomainBlacklistUpdaterFactory. It needs
   * cacheUsageTrackerProvider, DomainBlacklistProvider and the PreferenceService.
   */
  public BlacklistUpdaterFactory blacklistUpdaterFactory;

  public Provider<SyncCallback> DomainBlacklistUpdaterProvider;

  public Provider<MmcIntervals> MmcIoIntervalsProvider;

  /**
   * PostLogScheduler from MmcIoSchedulerFactory over ClockProvider, MmcIoIntervalsProvider and the
   * PreferenceService. Only cacheEngineServiceFactory reads it.
   */
  public Provider<PostLogScheduler> provideLocalDataStoreProvider;

  public Provider<BillingMethodProvider> CacheFactoryProvider;

  /**
   * Held without DoubleCheck and read only by ClientControllerFactory. Its constructor call is the
   * widest in initialize, so it comes after nearly every other assignment.
   */
  public CacheEngineServiceFactory cacheEngineServiceFactory;

  /**
   * ClientController from ClientControllerFactory. getClientController returns it, and
   * ResponseEventHandlerFactory and ProxyPlatformApiFactory take it. The service managers,
   * CacheService, BaseVpnCacheService, SettingsFragment and ServiceManagerIntentService store it.
   */
  public Provider<ClientController> ClientControllerProvider;

  /**
   * PendingNotifications from FenraNixTrackerFactory over the PreferenceService. The service
   * managers store it as networkMonitor, and EventNotificationManagerProvider stores it as
   * acknowledgementHandler.
   */
  public Provider<PendingNotifications> FenraNixTrackerProvider;

  public Provider<TrackingSink> provideGpsLocationProvider;

  /**
   * The AppModule taken from the Builder, stored so it stays reachable after initialize. The
   * inject helpers pass it to the static ProtocolHandlerFactory.createProtocolHandler.
   */
  public AppModule app;

  public ContextHolderFactory contextHolderFactory;

  /**
   * ProxyServer from ProcReaderApiFactory. It is stored as procReader, dataUsage, serviceHelper or
   * cacheReader, and ProxyPlatformApiFactory reads it.
   */
  public Provider<ProxyServer> ProcReaderApiProvider;

  /**
   * Change listener from PreferenceChangeListenerFactory, built from the raw side of the
   * preferences chain. getPreferenceChangeListener returns it.
   */
  public Provider<SharedPreferences.OnSharedPreferenceChangeListener> PreferenceChangeListenerProvider;

  public Provider<PackageNotifier> FenraNixNotifierProvider;

  public Provider<FenraNixTester> FenraNixTesterProvider;

  public Provider<UidFilterPolicy> FenraNixFilterProvider;

  /**
   * ServiceBundle from ResponseEventHandlerFactory. BaseVpnCacheService stores it as
   * responseEventHandlerFactory and CacheService stores it as appInfo.
   */
  public Provider<ServiceBundle> ResponseEventHandlerProvider;

  public Provider<DcpTestThread> ProxyTestTaskProvider;

  public Provider<AppRestrictionFilter> RestrictNetworkManagerProvider;

  /**
   * ProxyContext from ProxyPlatformApiFactory, the second-widest constructor call in initialize.
   * getProxyContext returns it.
   */
  public Provider<ProxyContext> ProxyPlatformApiProvider;

  /**
   * AutoProtectionController from ConnectionFactory over the PreferenceService and the ssid store.
   * getAutoProtectionController returns it and ValroVoSettings stores it. The ProxyHandler helper
   * sets its stateSupplier.
   */
  public Provider<AutoProtectionController> ConnectionProvider;

  public Provider<ActivityUpdateManager> provideUserActivityManagerProvider;

  /**
   * StateHolder from EmptyStateFactory. BaseVpnCacheService and StartServiceJob both store it as
   * startServiceWaitLock, so the two share one object.
   */
  public Provider<StateHolder> provideEmptyStateProvider;

  /**
   * SurveyLifecycle from UsageTrackerFactory, stored as surveyLifecycle or featureUpgrader.
   */
  public Provider<SurveyLifecycle> UsageTrackerProvider;

  public Provider<SharedPreferences> SharedPreferencesProvider;

  /**
   * ServiceHost from DevicePlatformFactory over the static DefaultServiceFactory.INSTANCE. Only
   * wifiTrackerFactory reads it.
   */
  public Provider<ServiceHost> DevicePlatformProvider;

  /**
   * Held without DoubleCheck and read only by ActivationHandlerFactory. It takes
   * DevicePlatformProvider, JsonParserProvider and the PreferenceService.
   */
  public WifiTrackerFactory wifiTrackerFactory;

  /**
   * ValroVoMarker from ActivationHandlerFactory. PreloadVpnServiceManager stores it as
   * valroVoMarker, and BaseVpnCacheService stores it as activationHandler.
   */
  public Provider<ValroVoMarker> ActivationHandlerProvider;

  /**
   * create sets appModule and networkModule before calling here. initialize reads both from the
   * Builder but afterwards keeps only appModule, in app, so the Builder itself is not retained.
   */
  public InjectorComponent(Builder builder) {
    // initialize calls get() on no provider. The objects behind the DoubleCheck wrappers are
    // therefore built later, on first use by an inject helper, a get method or another provider's
    // factory.
    initialize(builder);
  }

  /** The graph for the app's module; CacheUtilities.initApplication builds it once. */
  public static InjectorComponent create(AppModule appModule) {
    // Builder has a package-private constructor, so code outside app.cache.di reaches a component
    // through this method.
    Builder builder = new Builder();
    builder.appModule = appModule;
    // A new PreloadModule on each call. Two components from two calls share neither the network
    // module nor any cached object, because each DoubleCheck cache belongs to the component that
    // made it.
    builder.networkModule = new PreloadModule();
    return new InjectorComponent(builder);
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // DoubleCheck.provider wraps the factory so that the first get() builds the object, with
    // double-checked locking for threads, and every later get() on this field returns that same
    // object. Example: if ValroVoIntentService is injected first and SettingsFragment later, both
    // call clientControlProvider.get(). The first call builds the ClientControl and the second
    // returns the stored one.
    this.contextProvider = DoubleCheck.provider(new ContextFactory(builder.appModule));
    this.sharedPreferencesProvider = DoubleCheck.provider(new RawSharedPreferencesFactory(builder.appModule));
    // Reads sharedPreferencesProvider, assigned on the line above. Fields not yet assigned are
    // null and the compiler does not object. Moving any statement in this method above the one
    // that assigns a field it reads would hand that factory a null instead of a provider.
    this.RawPreferencesStoreProvider = DoubleCheck.provider(new RawPreferencesStoreFactory(builder.appModule, sharedPreferencesProvider));
    this.preferenceDefaultsProvider = DoubleCheck.provider(new PreferenceDefaultsFactory(builder.appModule));
    this.eventBusProvider = DoubleCheck.provider(new EventBusFactory(builder.appModule));
    // UserSettingsFactory reads the raw store, the defaults and the event bus, so all three are
    // assigned above it.
    this.sharedPreferenceStoreProvider = DoubleCheck.provider(new UserSettingsFactory(builder.appModule, RawPreferencesStoreProvider, preferenceDefaultsProvider, eventBusProvider));
    this.SharedPreferenceStoreProvider = DoubleCheck.provider(new SharedPreferenceStoreFactory(builder.appModule, sharedPreferenceStoreProvider));
    this.statsStoreProvider = DoubleCheck.provider(new PreferenceValidatorFactory(builder.appModule, preferenceDefaultsProvider));
    // The combined PreferenceService needs SharedPreferenceStoreProvider and statsStoreProvider,
    // the two statements above. It is the input that many later factories share.
    this.provideMoboSharedPrefsProvider = DoubleCheck.provider(new MelvinorSharedPrefsApiFactory(builder.appModule, SharedPreferenceStoreProvider, preferenceDefaultsProvider, statsStoreProvider));
    // serviceStateModule is not wrapped, so it is a single plain object whose inputs are the
    // cached context and the PreferenceService. ProxyPolicyFactory's wrapper then caches the
    // PrivacyToggle built from it.
    this.serviceStateModule = new ServiceStateModule(contextProvider, provideMoboSharedPrefsProvider);
    this.platformRestrictionsProvider = DoubleCheck.provider(new ProxyPolicyFactory(builder.appModule, serviceStateModule));
    // ManagerProviderFactory, like CacheEngineFactory, ProvidedAdapterFactory, SmfManagerFactory,
    // TelephonyFactory and the other unimported factory names in this method, resolves to this
    // package, app.cache.di. These network-module factories take builder.networkModule, whereas
    // the app.di factories take builder.appModule.
    this.broadcastReceiverFactoryProvider = DoubleCheck.provider(new ManagerProviderFactory(builder.networkModule));
    // cacheEngineFactory reads platformRestrictionsProvider and broadcastReceiverFactoryProvider,
    // so both are assigned just above. The client context cannot be built until all four of its
    // inputs exist.
    this.cacheEngineFactory = new CacheEngineFactory(contextProvider, provideMoboSharedPrefsProvider, platformRestrictionsProvider, broadcastReceiverFactoryProvider);
    this.ProvidedAdapterProvider = DoubleCheck.provider(new ProvidedAdapterFactory(builder.networkModule, cacheEngineFactory));
    this.DomainBlacklistDataSourceFactoryProvider = DoubleCheck.provider(new DomainBlacklistDataSourceFactory(builder.appModule, contextProvider, ProvidedAdapterProvider));
    this.ClockProvider = DoubleCheck.provider(new ClockFactory(builder.appModule));
    // DataUsageSourceFactory reads ClockProvider from the previous statement, so the clock must
    // stay above it.
    this.DataUsageDataSourceFactoryProvider = DoubleCheck.provider(new DataUsageSourceFactory(builder.appModule, contextProvider, ClockProvider, provideMoboSharedPrefsProvider, ProvidedAdapterProvider));
    this.ObjectStoreManagerProvider = DoubleCheck.provider(new ObjectStoreManagerFactory(builder.appModule));
    // DirectoryReaderProvider.INSTANCE is reached through its type: it is a static object, not a
    // field of this component. The ReaderOpener built from it is cached here, and
    // blacklistUpdaterFactory also reads it.
    this.cacheUsageTrackerProvider = DoubleCheck.provider(new DirectoryReaderFactoryProvider(builder.appModule, DirectoryReaderProvider.INSTANCE));
    this.CacheUsageDataSourceProvider = DoubleCheck.provider(new CacheUsageDataSourceFactory(builder.appModule, contextProvider, ProvidedAdapterProvider));
    // Needs cacheUsageTrackerProvider and CacheUsageDataSourceProvider, the two statements above.
    this.CacheUsageManagerProvider = DoubleCheck.provider(new CacheUsageManagerFactory(builder.appModule, cacheUsageTrackerProvider, CacheUsageDataSourceProvider));
    this.DataCompressionProxyManagerProvider = DoubleCheck.provider(new DataCompressionProxyManagerFactory(builder.appModule));
    this.cacheEngineContextProvider = DoubleCheck.provider(new CacheEngineContextFactory(builder.appModule, DataCompressionProxyManagerProvider));
    this.provideNetworkMonitorProvider = DoubleCheck.provider(new MmcContextFactory(builder.appModule));
    this.connectionTrackerProvider = DoubleCheck.provider(new AppNameResolverFactory(builder.appModule, contextProvider));
    this.connectionDetailsHelper = new BandwidthManagerFactory(provideMoboSharedPrefsProvider, connectionTrackerProvider);
    // BitrateManagerFactory receives the unwrapped connectionDetailsHelper, so
    // connectionTrackerProvider, which that helper reads, must be assigned ahead of both.
    // ConnectionClassManagerFactory then reads the bitrate provider in the next statement.
    this.bitrateManagerProvider = DoubleCheck.provider(new BitrateManagerFactory(builder.appModule, eventBusProvider, provideMoboSharedPrefsProvider, connectionDetailsHelper));
    this.connectionClassManagerProvider = DoubleCheck.provider(new ConnectionClassManagerFactory(builder.appModule, bitrateManagerProvider));
    this.dcpTestResultsProvider = DoubleCheck.provider(new AccessibilityTestResultsFactory(builder.appModule));
    // The QuotaTracker reads DataUsageDataSourceFactoryProvider. It must be assigned before
    // dataSaverHelper, which reads it in the next statement.
    this.dataSourceProvider = DoubleCheck.provider(new ServerQuotaManagerFactory(builder.appModule, DataUsageDataSourceFactoryProvider, provideMoboSharedPrefsProvider));
    this.dataSaverHelper = new CapabilityCheckerFactory(provideMoboSharedPrefsProvider, connectionTrackerProvider, dataSourceProvider);
    // Five inputs besides the app module: the event bus, dataSaverHelper, the compression proxy
    // manager, cacheEngineContextProvider and the PreferenceService. Many later factories and
    // helpers read the NetworkPolicy it caches, under names such as privacyChecker,
    // connectivityMonitor, updateSettings, networkInfoProvider and effectiveOptimizationLevel.
    this.EffectiveOptimizationLevelApiProvider = DoubleCheck.provider(new EffectiveOptimizationLevelApiFactory(builder.appModule, eventBusProvider, dataSaverHelper, DataCompressionProxyManagerProvider, cacheEngineContextProvider, provideMoboSharedPrefsProvider));
    this.connectionInfoProvider = DoubleCheck.provider(new ConnectionInfoFactory(builder.appModule, DataUsageDataSourceFactoryProvider));
    // SsidPreferencesFactory reads connectionInfoProvider from the statement above, so the SSID
    // counter must be assigned first.
    this.ssidPreferencesProvider = DoubleCheck.provider(new SsidPreferencesFactory(builder.appModule, contextProvider, connectionInfoProvider, provideMoboSharedPrefsProvider));
    // ManagerFactory comes from app.cache.manager and takes no module, only providers. Among them,
    // dcpTestResultsProvider and ssidPreferencesProvider must already exist.
    this.dcpLauncherFactoryProvider = DoubleCheck.provider(new ManagerFactory(contextProvider, dcpTestResultsProvider, provideMoboSharedPrefsProvider, cacheEngineContextProvider, DataCompressionProxyManagerProvider, EffectiveOptimizationLevelApiProvider, ssidPreferencesProvider));
    this.dcpNotificationStateProvider = DoubleCheck.provider(new NotificationStateFactory(builder.appModule, dcpLauncherFactoryProvider));
    this.gpsLocationHelper = new NotificationOverlayManagerFactory(contextProvider, provideMoboSharedPrefsProvider, ProvidedAdapterProvider);
    this.provideUiHelperProvider = DoubleCheck.provider(new ConfigFactory(builder.appModule, gpsLocationHelper));
    // This is the imported app.cache.manager ConnectionManagerFactory; the app.di class with the
    // same simple name appears later with its full package. This one needs provideUiHelperProvider
    // and dcpNotificationStateProvider, assigned a few statements above.
    this.connectionHelper = new ConnectionManagerFactory(contextProvider, cacheEngineContextProvider, provideNetworkMonitorProvider, provideMoboSharedPrefsProvider, connectionClassManagerProvider, dcpNotificationStateProvider, EffectiveOptimizationLevelApiProvider, DataCompressionProxyManagerProvider, provideUiHelperProvider, ssidPreferencesProvider);
    this.connectionDetailsManagerProvider = DoubleCheck.provider(new ConnectionDetailsFactory(builder.appModule, connectionHelper));
    this.provideTelephonyHelperProvider = DoubleCheck.provider(new EventNotificationRegistryFactory(builder.appModule, provideMoboSharedPrefsProvider));
    this.gpsLocationProvider = DoubleCheck.provider(new PermissionNotifierFactory(builder.appModule, contextProvider, provideTelephonyHelperProvider));
    // SmfManagerFactory must come before TelephonyFactory, which reads smfManagerProvider together
    // with gpsLocationProvider.
    this.smfManagerProvider = DoubleCheck.provider(new SmfManagerFactory(builder.networkModule, ProvidedAdapterProvider, contextProvider, provideMoboSharedPrefsProvider));
    this.provideTelephonyManagerProvider = DoubleCheck.provider(new TelephonyFactory(builder.networkModule, contextProvider, provideMoboSharedPrefsProvider, gpsLocationProvider, smfManagerProvider));
    // A plain ProtocolHandlerFactory over the app module. It is passed as an object to
    // NetworkBundleFactory now and to cacheEngineServiceFactory later.
    this.protocolHandlerFactory = new ProtocolHandlerFactory(builder.appModule);
    // NetworkBundleFactory mixes the unwrapped protocolHandlerFactory with five cached providers.
    // Only ValroVoComponentFactory reads the PreloadClientRecord it caches.
    this.NetworkBundleProvider = DoubleCheck.provider(new NetworkBundleFactory(builder.networkModule, contextProvider, provideTelephonyManagerProvider, provideMoboSharedPrefsProvider, protocolHandlerFactory, smfManagerProvider, provideUiHelperProvider));
    this.AnalyticsProvider = DoubleCheck.provider(new AnalyticsFactory(builder.networkModule, contextProvider));
    // ValroVoComponentFactory reads NetworkBundleProvider and AnalyticsProvider from the two
    // statements above, plus eight earlier providers, so it is placed after both.
    this.ValroVoComponentFactoryProvider = DoubleCheck.provider(new ValroVoComponentFactory(builder.networkModule, contextProvider, ProvidedAdapterProvider, DataUsageDataSourceFactoryProvider, provideMoboSharedPrefsProvider, provideTelephonyManagerProvider, platformRestrictionsProvider, NetworkBundleProvider, smfManagerProvider, AnalyticsProvider, preferenceDefaultsProvider));
    // The MelvinorSettings provider is assigned before ServiceHelper, which reads it in the next
    // statement. appComponentFactory and cacheEngineServiceFactory read it later too.
    this.melvinorSettingsProvider = DoubleCheck.provider(new SyncManagerFactory(builder.appModule, contextProvider, provideMoboSharedPrefsProvider, eventBusProvider, RawPreferencesStoreProvider, preferenceDefaultsProvider));
    this.mServiceHelperProvider = new ServiceHelper(contextProvider, cacheEngineContextProvider, provideMoboSharedPrefsProvider, DataCompressionProxyManagerProvider, EffectiveOptimizationLevelApiProvider, dcpTestResultsProvider, ssidPreferencesProvider, melvinorSettingsProvider);
    // ProxyServiceManagerFactory receives the unwrapped ServiceHelper. Helpers store the
    // StateListener it caches as proxyController, proxyServiceManager and phoneStateController,
    // and the ClientControl and proxy-platform factories read it.
    this.provideProxyServiceManagerProvider = DoubleCheck.provider(new ProxyServiceManagerFactory(builder.appModule, mServiceHelperProvider));
    this.simRestrictionNotifierProvider = DoubleCheck.provider(new SimRestrictionNotifierFactory(builder.appModule, contextProvider, provideMoboSharedPrefsProvider, provideTelephonyHelperProvider, provideUiHelperProvider));
    this.dataCompressionProvider = DoubleCheck.provider(new DataCompressionFactory(builder.appModule, cacheEngineContextProvider, provideMoboSharedPrefsProvider, dcpTestResultsProvider, dcpNotificationStateProvider, DataCompressionProxyManagerProvider, EffectiveOptimizationLevelApiProvider));
    this.ProxyConfigProvider = DoubleCheck.provider(new ProxyConfigFactory(builder.appModule, contextProvider, ssidPreferencesProvider));
    this.statHandlerProvider = DoubleCheck.provider(new LocalDataStoreFactory(builder.appModule));
    this.serviceFactory = new ServiceControllerFactory(contextProvider, provideMoboSharedPrefsProvider, provideUiHelperProvider, eventBusProvider, connectionDetailsManagerProvider, cacheEngineContextProvider, EffectiveOptimizationLevelApiProvider, ProvidedAdapterProvider, ssidPreferencesProvider, platformRestrictionsProvider, statHandlerProvider);
    // RequestProviderFactory receives the unwrapped serviceFactory, which in turn needs
    // statHandlerProvider from two statements above.
    this.requestProvider = DoubleCheck.provider(new RequestProviderFactory(builder.appModule, serviceFactory));
    this.mPreferenceStoreProvider = DoubleCheck.provider(new PreferenceStoreFactory(builder.appModule, ProvidedAdapterProvider, provideMoboSharedPrefsProvider));
    this.mServiceFactoryProvider = DoubleCheck.provider(new ServiceFactory(builder.appModule, contextProvider));
    // Written with its package because the simple name ConnectionManagerFactory refers to the
    // imported app.cache.manager class held in connectionHelper. This app.di factory builds the
    // SurveyManager from the PreferenceService, mPreferenceStoreProvider,
    // ObjectStoreManagerProvider and mServiceFactoryProvider, so the two statements above it must
    // stay there.
    this.mUserActivityManagerProvider = DoubleCheck.provider(new app.di.ConnectionManagerFactory(builder.appModule, provideMoboSharedPrefsProvider, mPreferenceStoreProvider, ObjectStoreManagerProvider, mServiceFactoryProvider));
    // Written with its package because the imported ServiceFactory is app.di.ServiceFactory, used
    // just above for mServiceFactoryProvider. Besides the network module, it takes the unwrapped
    // cacheEngineFactory and eighteen providers, the last being mUserActivityManagerProvider from
    // the previous statement. Every one of them must be assigned before this point.
    this.clientControlProvider = DoubleCheck.provider(new app.cache.di.ServiceFactory(builder.networkModule, contextProvider, cacheEngineFactory, provideProxyServiceManagerProvider, provideMoboSharedPrefsProvider, ssidPreferencesProvider, connectionDetailsManagerProvider, cacheEngineContextProvider, EffectiveOptimizationLevelApiProvider, ProvidedAdapterProvider, DataUsageDataSourceFactoryProvider, provideTelephonyManagerProvider, simRestrictionNotifierProvider, dcpNotificationStateProvider, eventBusProvider, dataCompressionProvider, ProxyConfigProvider, requestProvider, mUserActivityManagerProvider, provideUiHelperProvider));
    this.settingsBridgeProvider = DoubleCheck.provider(new SettingsBridgeFactory(builder.appModule));
    this.provideNetworkPreferencesProvider = DoubleCheck.provider(new NetworkPreferencesFactory(builder.appModule, ProvidedAdapterProvider, provideMoboSharedPrefsProvider));
    // Unscoped factory consumed by SharedPrefsListenerProvider. It needs clientControlProvider
    // and provideNetworkPreferencesProvider already assigned.
    this.appComponentFactory = new AppComponentFactory(contextProvider, provideMoboSharedPrefsProvider, SharedPreferenceStoreProvider, cacheEngineContextProvider, DataCompressionProxyManagerProvider, DataUsageDataSourceFactoryProvider, bitrateManagerProvider, dcpNotificationStateProvider, EffectiveOptimizationLevelApiProvider, clientControlProvider, requestProvider, dataCompressionProvider, settingsBridgeProvider, CacheUsageManagerProvider, melvinorSettingsProvider, provideUiHelperProvider, ProvidedAdapterProvider, ssidPreferencesProvider, platformRestrictionsProvider, provideNetworkPreferencesProvider);
    // SharedPrefsListenerFactory reads appComponentFactory, so it cannot move above it. The
    // ConnectionStore it caches then feeds dcpConfigHelper and cacheEngineServiceFactory.
    this.SharedPrefsListenerProvider = DoubleCheck.provider(new SharedPrefsListenerFactory(builder.appModule, eventBusProvider, appComponentFactory));
    this.JsonParserProvider = DoubleCheck.provider(new JsonParserFactory(builder.appModule));
    // defaultProvider comes from the network module's DefaultProviderFactory and needs no other
    // provider.
    this.defaultProvider = DoubleCheck.provider(new DefaultProviderFactory(builder.networkModule));
    this.dcpConfigHelper = new HandlerFactory(contextProvider, provideMoboSharedPrefsProvider, ObjectStoreManagerProvider, connectionDetailsManagerProvider, provideTelephonyManagerProvider, ProvidedAdapterProvider, SharedPrefsListenerProvider, JsonParserProvider, defaultProvider, mServiceFactoryProvider);
    this.PeriodicCheckProvider = DoubleCheck.provider(new PeriodicCheckFactory(builder.appModule, dcpConfigHelper));
    this.DomainBlacklistProvider = DoubleCheck.provider(new DomainBlacklistFactory(builder.appModule, DomainBlacklistDataSourceFactoryProvider, provideMoboSharedPrefsProvider));
    this.blacklistUpdaterFactory = new BlacklistUpdaterFactory(cacheUsageTrackerProvider, DomainBlacklistProvider, provideMoboSharedPrefsProvider);
    // DomainBlacklistUpdaterFactory receives the unwrapped blacklistUpdaterFactory. Only
    // cacheEngineServiceFactory reads the SyncCallback it caches.
    this.DomainBlacklistUpdaterProvider = DoubleCheck.provider(new DomainBlacklistUpdaterFactory(builder.appModule, blacklistUpdaterFactory));
    this.MmcIoIntervalsProvider = DoubleCheck.provider(new MmcIoIntervalsFactory(builder.appModule, provideMoboSharedPrefsProvider));
    // MmcIoSchedulerFactory reads MmcIoIntervalsProvider from the statement above and
    // ClockProvider from much earlier.
    this.provideLocalDataStoreProvider = DoubleCheck.provider(new MmcIoSchedulerFactory(builder.appModule, ClockProvider, MmcIoIntervalsProvider, provideMoboSharedPrefsProvider));
    this.CacheFactoryProvider = DoubleCheck.provider(new CacheFactory(builder.networkModule, smfManagerProvider, provideMoboSharedPrefsProvider));
    // Thirty-two arguments, the most of any constructor call in initialize, ending with
    // CacheFactoryProvider from the statement above. Every provider it names, including
    // clientControlProvider and PeriodicCheckProvider, must already be assigned, which places it
    // near the end.
    this.cacheEngineServiceFactory = new CacheEngineServiceFactory(contextProvider, cacheEngineContextProvider, provideNetworkMonitorProvider, ProvidedAdapterProvider, provideMoboSharedPrefsProvider, SharedPrefsListenerProvider, ObjectStoreManagerProvider, provideTelephonyManagerProvider, DataUsageDataSourceFactoryProvider, CacheUsageDataSourceProvider, dcpNotificationStateProvider, connectionDetailsManagerProvider, DomainBlacklistProvider, DomainBlacklistDataSourceFactoryProvider, eventBusProvider, PeriodicCheckProvider, DomainBlacklistUpdaterProvider, JsonParserProvider, EffectiveOptimizationLevelApiProvider, dataSourceProvider, protocolHandlerFactory, provideLocalDataStoreProvider, MmcIoIntervalsProvider, provideUiHelperProvider, ProxyConfigProvider, CacheUsageManagerProvider, defaultProvider, mServiceFactoryProvider, melvinorSettingsProvider, mUserActivityManagerProvider, clientControlProvider, CacheFactoryProvider);
    this.ClientControllerProvider = DoubleCheck.provider(new ClientControllerFactory(builder.appModule, cacheEngineServiceFactory));
    this.FenraNixTrackerProvider = DoubleCheck.provider(new FenraNixTrackerFactory(builder.appModule, provideMoboSharedPrefsProvider));
    this.provideGpsLocationProvider = DoubleCheck.provider(new GpsLocationFactory(builder.appModule, contextProvider));
    // From here on, app and builder.appModule are the same object. ProcReaderApiFactory below is
    // passed app, and the inject helpers use app once the Builder is gone.
    this.app = builder.appModule;
    // Built from the cached contextProvider and read only by ProcReaderApiFactory.
    this.contextHolderFactory = new ContextHolderFactory(contextProvider);
    this.ProcReaderApiProvider = DoubleCheck.provider(new ProcReaderApiFactory(app, eventBusProvider, provideMoboSharedPrefsProvider, contextHolderFactory));
    // PreferenceChangeListenerFactory takes the raw SharedPreferences, the raw store, the defaults
    // and the event bus rather than the combined PreferenceService.
    this.PreferenceChangeListenerProvider = DoubleCheck.provider(new PreferenceChangeListenerFactory(builder.appModule, sharedPreferencesProvider, RawPreferencesStoreProvider, preferenceDefaultsProvider, eventBusProvider));
    this.FenraNixNotifierProvider = DoubleCheck.provider(new FenraNixNotifierFactory(builder.appModule, contextProvider));
    this.FenraNixTesterProvider = DoubleCheck.provider(new FenraNixTesterFactory(builder.appModule));
    this.FenraNixFilterProvider = DoubleCheck.provider(new FenraNixFilterFactory(builder.appModule));
    // ResponseEventHandlerFactory reads FenraNixTrackerProvider and the three FenraNix providers
    // just above. It also reads ClientControllerProvider, the event notification registry and the
    // client context.
    this.ResponseEventHandlerProvider = DoubleCheck.provider(new ResponseEventHandlerFactory(builder.appModule, provideTelephonyHelperProvider, FenraNixTrackerProvider, FenraNixNotifierProvider, FenraNixTesterProvider, FenraNixFilterProvider, ClientControllerProvider, ProvidedAdapterProvider));
    this.ProxyTestTaskProvider = DoubleCheck.provider(new ProxyTestTaskFactory(builder.appModule, cacheEngineContextProvider, provideMoboSharedPrefsProvider, dcpTestResultsProvider, dcpLauncherFactoryProvider, DataCompressionProxyManagerProvider, EffectiveOptimizationLevelApiProvider, ssidPreferencesProvider));
    this.RestrictNetworkManagerProvider = DoubleCheck.provider(new RestrictNetworkManagerFactory(builder.appModule, contextProvider, provideMoboSharedPrefsProvider, connectionTrackerProvider, eventBusProvider));
    // Twenty-three providers besides the app module. Among them are ProcReaderApiProvider,
    // ProxyTestTaskProvider and RestrictNetworkManagerProvider from the statements above, as well
    // as ClientControllerProvider, so this must come after all of them.
    this.ProxyPlatformApiProvider = DoubleCheck.provider(new ProxyPlatformApiFactory(builder.appModule, contextProvider, ClientControllerProvider, cacheEngineContextProvider, DataCompressionProxyManagerProvider, connectionDetailsManagerProvider, bitrateManagerProvider, connectionClassManagerProvider, ProcReaderApiProvider, provideProxyServiceManagerProvider, clientControlProvider, provideMoboSharedPrefsProvider, DataUsageDataSourceFactoryProvider, ProxyTestTaskProvider, dataCompressionProvider, dcpTestResultsProvider, dcpNotificationStateProvider, provideTelephonyManagerProvider, EffectiveOptimizationLevelApiProvider, RestrictNetworkManagerProvider, dataSourceProvider, settingsBridgeProvider, ssidPreferencesProvider, eventBusProvider));
    this.ConnectionProvider = DoubleCheck.provider(new ConnectionFactory(builder.appModule, provideMoboSharedPrefsProvider, ssidPreferencesProvider));
    this.provideUserActivityManagerProvider = DoubleCheck.provider(new UserActivityManagerFactory(builder.appModule, contextProvider));
    this.provideEmptyStateProvider = DoubleCheck.provider(new EmptyStateFactory(builder.appModule));
    this.UsageTrackerProvider = DoubleCheck.provider(new UsageTrackerFactory(builder.appModule, ProvidedAdapterProvider, provideMoboSharedPrefsProvider));
    this.SharedPreferencesProvider = DoubleCheck.provider(new SharedPreferencesFactory(builder.appModule, sharedPreferenceStoreProvider));
    // DefaultServiceFactory.INSTANCE is the static instance of the app.cache.manager class, passed
    // straight in.
    this.DevicePlatformProvider = DoubleCheck.provider(new DevicePlatformFactory(builder.appModule, DefaultServiceFactory.INSTANCE));
    this.wifiTrackerFactory = new WifiTrackerFactory(DevicePlatformProvider, JsonParserProvider, provideMoboSharedPrefsProvider);
    // The last three assignments form a chain: DevicePlatformProvider feeds wifiTrackerFactory,
    // which feeds ActivationHandlerFactory, so they keep this order.
    this.ActivationHandlerProvider = DoubleCheck.provider(new ActivationHandlerFactory(builder.appModule, wifiTrackerFactory));
  }

  @Override
  public void injectSimpleWelviZaActivity(SimpleWelviZaActivity activity) {
    // Like every public inject method here, it only forwards to its private helper. The first
    // get() on a provider builds that object, so whichever class is injected first pays for
    // constructing the objects it reads that no earlier caller has built.
    injectSimpleWelviZaActivityMembers(activity);
  }

  private SimpleWelviZaActivity injectSimpleWelviZaActivityMembers(
      SimpleWelviZaActivity instance) {
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.moboSharedPrefsListener = SharedPrefsListenerProvider.get();
    instance.serviceManagerState = clientControlProvider.get();
    instance.platformRestrictions = platformRestrictionsProvider.get();
    instance.clientContext = ProvidedAdapterProvider.get();
    instance.featureManager = melvinorSettingsProvider.get();
    instance.prHelper = mServiceFactoryProvider.get();
    instance.telephonyManager = provideTelephonyManagerProvider.get();
    instance.gpsLocation = provideGpsLocationProvider.get();
    instance.trialUtils = mUserActivityManagerProvider.get();
    instance.connectionDetailsManager = connectionDetailsManagerProvider.get();
    instance.productManagerFactory = ValroVoComponentFactoryProvider.get();
    return instance;
  }

  @Override
  public void injectWelviZaActivity(WelviZaActivity activity) {
    injectWelviZaActivityMembers(activity);
  }

  private WelviZaActivity injectWelviZaActivityMembers(WelviZaActivity instance) {
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.serviceManagerState = clientControlProvider.get();
    instance.platformRestrictions = platformRestrictionsProvider.get();
    instance.clientContext = ProvidedAdapterProvider.get();
    instance.proxyPlatform = ProxyPlatformApiProvider.get();
    instance.uiHelper = provideUiHelperProvider.get();
    return instance;
  }

  @Override
  public void injectSoftwareUpdateCheck(PreloadSoftwareUpdateCheckIntentService service) {
    injectPreloadSoftwareUpdateCheckIntentService(service);
  }

  private PreloadSoftwareUpdateCheckIntentService injectPreloadSoftwareUpdateCheckIntentService(
      PreloadSoftwareUpdateCheckIntentService instance) {
    instance.preferences = provideMoboSharedPrefsProvider.get();
    instance.connectionInfo = connectionDetailsManagerProvider.get();
    instance.appResources = ProvidedAdapterProvider.get();
    instance.updateHelper = platformRestrictionsProvider.get();
    // privacyChecker is the one field this helper fills that the SoftwareUpdateCheckIntentService
    // helper, near the end of this class, does not; the other four match.
    instance.privacyChecker = EffectiveOptimizationLevelApiProvider.get();
    return instance;
  }

  @Override
  public void injectConnectivityPoller(ConnectivityPoller poller) {
    injectConnectivityPollerMembers(poller);
  }

  private ConnectivityPoller injectConnectivityPollerMembers(ConnectivityPoller instance) {
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.ssidPrefs = ssidPreferencesProvider.get();
    instance.platformRestrictions = platformRestrictionsProvider.get();
    instance.clientContext = ProvidedAdapterProvider.get();
    return instance;
  }

  @Override
  public void injectSimpleIconTextActivity(SimpleIconTextActivity activity) {
    injectSimpleIconTextActivityMembers(activity);
  }

  private SimpleIconTextActivity injectSimpleIconTextActivityMembers(SimpleIconTextActivity instance) {
    // branding receives the cached client context, the same object other helpers store as
    // clientContext, navigator, serviceRunner, notificationTarget or iconProvider.
    instance.branding = ProvidedAdapterProvider.get();
    return instance;
  }

  @Override
  public void injectRetryServerService(RetryServerIntentService service) {
    injectRetryServerIntentService(service);
  }

  private RetryServerIntentService injectRetryServerIntentService(
      RetryServerIntentService instance) {
    instance.connDetailsManager = connectionDetailsManagerProvider.get();
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.dataSourceFactory = DataUsageDataSourceFactoryProvider.get();
    instance.telephonyManager = provideTelephonyManagerProvider.get();
    instance.platformRestrictions = platformRestrictionsProvider.get();
    instance.clientContext = ProvidedAdapterProvider.get();
    return instance;
  }

  @Override
  public void injectDoNotWarnListActivity(DoNotWarnListActivity activity) {
    injectDoNotWarnListActivityMembers(activity);
  }

  private DoNotWarnListActivity injectDoNotWarnListActivityMembers(DoNotWarnListActivity instance) {
    instance.valroVoStore = ssidPreferencesProvider.get();
    instance.preferences = provideMoboSharedPrefsProvider.get();
    instance.screenTracker = AnalyticsProvider.get();
    return instance;
  }

  @Override
  public void injectServiceManagerService(ServiceManagerIntentService service) {
    injectServiceManagerIntentService(service);
  }

  private ServiceManagerIntentService injectServiceManagerIntentService(
      ServiceManagerIntentService instance) {
    ConnectionDetailsManager connectionDetailsManager = connectionDetailsManagerProvider.get();
    instance.preferences = provideMoboSharedPrefsProvider.get();
    instance.clientController = ClientControllerProvider.get();
    ConnectionStateManager cacheEngineContext = cacheEngineContextProvider.get();
    instance.connectivityMonitor = EffectiveOptimizationLevelApiProvider.get();
    instance.serviceLauncher = ProvidedAdapterProvider.get();
    instance.serviceController = clientControlProvider.get();
    instance.networkHelper = platformRestrictionsProvider.get();
    // trafficHelper does not come from a cached provider. Each injection calls the static
    // createProtocolHandler with the stored app module, so this component keeps no shared copy of
    // the result.
    instance.trafficHelper = ProtocolHandlerFactory.createProtocolHandler(app);
    instance.vpnController = requestProvider.get();
    return instance;
  }

  @Override
  public void injectEulaService(EulaService service) {
    injectEulaServiceMembers(service);
  }

  private EulaService injectEulaServiceMembers(EulaService instance) {
    instance.clientContext = ProvidedAdapterProvider.get();
    return instance;
  }

  @Override
  public void injectSavingsFragment(SavingsFragment savingsFragment) {
    injectSavingsFragmentMembers(savingsFragment);
  }

  /**
   * SavingsFragment, StatisticsFragment and StatisticsProvider receive the same five cached
   * objects under different field names: the schema accessor, the Repositories, the object store,
   * the PreferenceService and the cache store.
   */
  private SavingsFragment injectSavingsFragmentMembers(SavingsFragment instance) {
    instance.domainStore = DomainBlacklistDataSourceFactoryProvider.get();
    instance.repositories = DataUsageDataSourceFactoryProvider.get();
    instance.cacheHelper = ObjectStoreManagerProvider.get();
    instance.modeManager = provideMoboSharedPrefsProvider.get();
    instance.cacheStore = CacheUsageManagerProvider.get();
    return instance;
  }

  @Override
  public void injectVpnPrompt(VpnPromptActivity activity) {
    injectVpnPromptActivity(activity);
  }

  private VpnPromptActivity injectVpnPromptActivity(VpnPromptActivity instance) {
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.clientContext = ProvidedAdapterProvider.get();
    instance.serviceManagerState = clientControlProvider.get();
    return instance;
  }

  @Override
  public void injectWifiSessionListener(WifiSessionListenerIntentService service) {
    injectWifiSessionListenerIntentService(service);
  }

  private WifiSessionListenerIntentService injectWifiSessionListenerIntentService(
      WifiSessionListenerIntentService instance) {
    instance.connectionConfig = connectionDetailsManagerProvider.get();
    instance.connectionInfoProvider = cacheEngineContextProvider.get();
    instance.settingsStore = platformRestrictionsProvider.get();
    instance.securityHelper = ProvidedAdapterProvider.get();
    return instance;
  }

  @Override
  public void injectDomainBlacklistDialogActivity(DomainBlacklistDialogActivity activity) {
    injectDomainBlacklistDialogActivityMembers(activity);
  }

  private DomainBlacklistDialogActivity injectDomainBlacklistDialogActivityMembers(
      DomainBlacklistDialogActivity instance) {
    instance.domainCategories = DomainBlacklistProvider.get();
    return instance;
  }

  @Override
  public void injectGenericNotificationPublisher(GenericNotificationPublisher publisher) {
    injectGenericNotificationPublisherMembers(publisher);
  }

  private GenericNotificationPublisher injectGenericNotificationPublisherMembers(
      GenericNotificationPublisher instance) {
    // notificationPublisher gets the SurveyPrompter from NetworkPreferencesFactory.
    // ValroVoSettings and PreloadVpnServiceManager receive the same object, as
    // notificationPublisher and reminderScheduler.
    instance.notificationPublisher = provideNetworkPreferencesProvider.get();
    return instance;
  }

  @Override
  public void injectValroVoRetryService(ValroVoRetryServerIntentService service) {
    injectValroVoRetryServerIntentService(service);
  }

  private ValroVoRetryServerIntentService injectValroVoRetryServerIntentService(
      ValroVoRetryServerIntentService instance) {
    instance.connDetailsManager = connectionDetailsManagerProvider.get();
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.dataSourceFactory = DataUsageDataSourceFactoryProvider.get();
    instance.telephonyManager = provideTelephonyManagerProvider.get();
    instance.platformRestrictions = platformRestrictionsProvider.get();
    instance.clientContext = ProvidedAdapterProvider.get();
    // The first six assignments match the RetryServerIntentService helper; productManagerFactory
    // is the one field added here.
    instance.productManagerFactory = ValroVoComponentFactoryProvider.get();
    return instance;
  }

  @Override
  public ProxyContext getProxyContext() {
    // Returns the cached ProxyContext, the same object helpers store as proxyPlatform,
    // proxyContext, captiveProbe or cacheStorage. The first caller anywhere in this component
    // triggers its construction through ProxyPlatformApiFactory.
    return ProxyPlatformApiProvider.get();
  }

  @Override
  public void injectSoftwareUpdateManager(SoftwareUpdateManager manager) {
    injectSoftwareUpdateManagerMembers(manager);
  }

  private SoftwareUpdateManager injectSoftwareUpdateManagerMembers(SoftwareUpdateManager instance) {
    ConnectionStateManager cacheEngineContext = cacheEngineContextProvider.get();
    ConnectionDetailsManager connectionDetailsManager = connectionDetailsManagerProvider.get();
    instance.preferences = provideMoboSharedPrefsProvider.get();
    instance.updateSettings = EffectiveOptimizationLevelApiProvider.get();
    instance.intentFactory = DataUsageDataSourceFactoryProvider.get();
    instance.dcpTester = SharedPrefsListenerProvider.get();
    instance.dcpState = dcpTestResultsProvider.get();
    instance.dcpHelper = dcpNotificationStateProvider.get();
    instance.updateController = PeriodicCheckProvider.get();
    instance.securityHelper = ProvidedAdapterProvider.get();
    DataCompressionProxyManager dcpManager = DataCompressionProxyManagerProvider.get();
    instance.notifier = platformRestrictionsProvider.get();
    instance.trafficStateProvider = clientControlProvider.get();
    instance.dcpPoller = ValroVoComponentFactoryProvider.get();
    return instance;
  }

  @Override
  public ConnectionDetailsManager getConnectionDetailsManager() {
    // Returns the cached ConnectionDetailsManager, the same object the services and activities
    // were injected with.
    return connectionDetailsManagerProvider.get();
  }

  @Override
  public void injectActivityUpdateManager(ActivityUpdateManager activityUpdateManager) {
    injectActivityUpdateManagerMembers(activityUpdateManager);
  }

  private ActivityUpdateManager injectActivityUpdateManagerMembers(
      ActivityUpdateManager instance) {
    instance.preferences = provideMoboSharedPrefsProvider.get();
    return instance;
  }

  @Override
  public PrivacyToggle getPrivacyToggle() {
    return platformRestrictionsProvider.get();
  }

  @Override
  public AutoProtectionController getAutoProtectionController() {
    // Returns the shared controller whose stateSupplier the ProxyHandler helper overwrites, so the
    // supplier seen here depends on which ProxyHandler was injected last.
    return ConnectionProvider.get();
  }

  @Override
  public void injectDebugActivity(DebugActivity activity) {
    injectDebugActivityMembers(activity);
  }

  private DebugActivity injectDebugActivityMembers(DebugActivity instance) {
    instance.dataUsageDataSourceFactory = DataUsageDataSourceFactoryProvider.get();
    instance.domainBlacklistDataSourceFactory = DomainBlacklistDataSourceFactoryProvider.get();
    instance.objectStoreManager = ObjectStoreManagerProvider.get();
    instance.procReader = ProcReaderApiProvider.get();
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.cacheUsage = CacheUsageManagerProvider.get();
    return instance;
  }

  @Override
  public void injectSimpleBaseActivity(SimpleBaseActivity activity) {
    injectSimpleBaseActivityMembers(activity);
  }

  private SimpleBaseActivity injectSimpleBaseActivityMembers(SimpleBaseActivity instance) {
    // Sets eleven fields. The helpers for SimpleDataSaverActivity, SimpleValroVoActivity and
    // SimpleWifiBoostActivity repeat all eleven assignments instead of calling this method. A
    // field added here therefore reaches those activities only if it is also added to each of
    // their helpers.
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.eventBus = eventBusProvider.get();
    instance.dataUsageDataSourceFactory = DataUsageDataSourceFactoryProvider.get();
    instance.domainBlacklistDataSourceFactory = DomainBlacklistDataSourceFactoryProvider.get();
    instance.objectStoreManager = ObjectStoreManagerProvider.get();
    instance.cacheUsage = CacheUsageManagerProvider.get();
    instance.featureManager = melvinorSettingsProvider.get();
    instance.jsonParser = JsonParserProvider.get();
    instance.clientContext = ProvidedAdapterProvider.get();
    instance.serviceManagerState = clientControlProvider.get();
    instance.platformRestrictions = platformRestrictionsProvider.get();
    return instance;
  }

  @Override
  public void injectSubscriptionsActivity(SubscriptionsActivity activity) {
    injectSubscriptionsActivityMembers(activity);
  }

  private SubscriptionsActivity injectSubscriptionsActivityMembers(SubscriptionsActivity instance) {
    instance.subscriptionProvider = ValroVoComponentFactoryProvider.get();
    instance.preferences = provideMoboSharedPrefsProvider.get();
    instance.dialogDataFactory = melvinorSettingsProvider.get();
    instance.navigator = ProvidedAdapterProvider.get();
    return instance;
  }

  @Override
  public void injectDaltaVelDialog(DaltaVelDialog instance) {
    injectDaltaVelDialogMembers(instance);
  }

  private DaltaVelDialog injectDaltaVelDialogMembers(DaltaVelDialog instance) {
    // Gets three of the five objects SavingsFragment receives: the Repositories, the object store
    // and the cache store.
    instance.dataSourceProvider = DataUsageDataSourceFactoryProvider.get();
    instance.objectManager = ObjectStoreManagerProvider.get();
    instance.accountService = CacheUsageManagerProvider.get();
    return instance;
  }

  @Override
  public void injectVpnServiceManager(PreloadVpnServiceManager manager) {
    injectPreloadVpnServiceManager(manager);
  }

  /**
   * Begins with the same assignments as the PreloadServiceManager and ServiceManager helpers,
   * except that the PreferenceService goes to moboSharedPrefs here rather than to preferences. It
   * then fills eight more fields that only this helper sets, preferences among them.
   */
  private PreloadVpnServiceManager injectPreloadVpnServiceManager(
      PreloadVpnServiceManager instance) {
    instance.connectionState = connectionDetailsManagerProvider.get();
    instance.proxyController = provideProxyServiceManagerProvider.get();
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.deviceStateHandler = SharedPrefsListenerProvider.get();
    instance.autoReenabler = PeriodicCheckProvider.get();
    instance.clientController = ClientControllerProvider.get();
    instance.configProvider = cacheEngineContextProvider.get();
    instance.proxyState = ssidPreferencesProvider.get();
    instance.configStore = dcpNotificationStateProvider.get();
    instance.settings = EffectiveOptimizationLevelApiProvider.get();
    instance.serviceRunner = ProvidedAdapterProvider.get();
    instance.proxyManager = clientControlProvider.get();
    instance.statsRecorder = provideTelephonyHelperProvider.get();
    instance.networkMonitor = FenraNixTrackerProvider.get();
    instance.cacheCleaner = simRestrictionNotifierProvider.get();
    instance.eventBus = eventBusProvider.get();
    instance.serviceJobConfig = platformRestrictionsProvider.get();
    instance.permissionProvider = provideGpsLocationProvider.get();
    MelvinorSettings featureManager = melvinorSettingsProvider.get();
    instance.resourceStore = requestProvider.get();
    ProtocolHandlerFactory.createProtocolHandler(app);
    // The same cached PreferenceService already assigned to moboSharedPrefs, so both fields name
    // one object.
    instance.preferences = provideMoboSharedPrefsProvider.get();
    instance.valroVoMarker = ActivationHandlerProvider.get();
    instance.optimizationManager = melvinorSettingsProvider.get();
    // deviceInfo and proxyState both receive the one cached ssid store.
    instance.deviceInfo = ssidPreferencesProvider.get();
    instance.whitelistStore = mServiceFactoryProvider.get();
    instance.upgradeHandler = mUserActivityManagerProvider.get();
    instance.featureUpgrader = UsageTrackerProvider.get();
    instance.reminderScheduler = provideNetworkPreferencesProvider.get();
    return instance;
  }

  @Override
  public void injectValroVoSettings(PreloadValroVoSettings preloadValroVoSettings) {
    // Overload for the imported com.melvinor.sprint.valrovo.wifisecurity PreloadValroVoSettings,
    // which gets only navigator; the overload taking ValroVoSettings further down fills
    // twenty-five fields. Java picks between them from the argument's declared type at compile
    // time, not from its runtime class.
    injectPreloadValroVoSettings(preloadValroVoSettings);
  }

  private PreloadValroVoSettings injectPreloadValroVoSettings(
      PreloadValroVoSettings instance) {
    instance.navigator = ProvidedAdapterProvider.get();
    return instance;
  }

  @Override
  public void injectStatisticsFragment(StatisticsFragment statisticsFragment) {
    injectStatisticsFragmentMembers(statisticsFragment);
  }

  private StatisticsFragment injectStatisticsFragmentMembers(StatisticsFragment instance) {
    instance.userContext = DomainBlacklistDataSourceFactoryProvider.get();
    instance.statsRepository = DataUsageDataSourceFactoryProvider.get();
    instance.prefsSource = ObjectStoreManagerProvider.get();
    instance.uiPreferences = provideMoboSharedPrefsProvider.get();
    instance.userCredentials = CacheUsageManagerProvider.get();
    return instance;
  }

  @Override
  public void injectSimpleDataSaverActivity(SimpleDataSaverActivity activity) {
    injectSimpleDataSaverActivityMembers(activity);
  }

  private SimpleDataSaverActivity injectSimpleDataSaverActivityMembers(SimpleDataSaverActivity instance) {
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.eventBus = eventBusProvider.get();
    instance.dataUsageDataSourceFactory = DataUsageDataSourceFactoryProvider.get();
    instance.domainBlacklistDataSourceFactory = DomainBlacklistDataSourceFactoryProvider.get();
    ((SimpleBaseActivity) instance).objectStoreManager = ObjectStoreManagerProvider.get();
    ((SimpleBaseActivity) instance).cacheUsage = CacheUsageManagerProvider.get();
    instance.featureManager = melvinorSettingsProvider.get();
    instance.jsonParser = JsonParserProvider.get();
    instance.clientContext = ProvidedAdapterProvider.get();
    instance.serviceManagerState = clientControlProvider.get();
    instance.platformRestrictions = platformRestrictionsProvider.get();
    // The cast assignments just above resolve objectStoreManager and cacheUsage as
    // SimpleBaseActivity declares them. These uncast assignments resolve the names through
    // SimpleDataSaverActivity. Both receive the same cached objects, so if the subclass declares
    // fields of those names that hide the base ones, both copies hold the same object.
    instance.objectStoreManager = ObjectStoreManagerProvider.get();
    instance.cacheUsage = CacheUsageManagerProvider.get();
    return instance;
  }

  @Override
  public void injectUnsecuredWifiNetworkActivity(UnsecuredWifiNetworkActivity activity) {
    injectUnsecuredWifiNetworkActivityMembers(activity);
  }

  private UnsecuredWifiNetworkActivity injectUnsecuredWifiNetworkActivityMembers(
      UnsecuredWifiNetworkActivity instance) {
    instance.wifiManager = ssidPreferencesProvider.get();
    instance.iconProvider = ProvidedAdapterProvider.get();
    instance.connectionManager = connectionDetailsManagerProvider.get();
    instance.settings = provideMoboSharedPrefsProvider.get();
    instance.networkMonitor = cacheEngineContextProvider.get();
    instance.analytics = AnalyticsProvider.get();
    return instance;
  }

  @Override
  public void injectSurveyNotificationPublisher(SurveyNotificationPublisher publisher) {
    injectSurveyNotificationPublisherMembers(publisher);
  }

  private SurveyNotificationPublisher injectSurveyNotificationPublisherMembers(
      SurveyNotificationPublisher instance) {
    instance.surveyScheduler = mPreferenceStoreProvider.get();
    Context context = contextProvider.get();
    PreferenceService preferences = provideMoboSharedPrefsProvider.get();
    new NotificationOverlayManager(context, preferences).clientContext = ProvidedAdapterProvider.get();
    return instance;
  }

  @Override
  public void injectSettingsFragment(SettingsFragment settingsFragment) {
    injectSettingsFragmentMembers(settingsFragment);
  }

  private SettingsFragment injectSettingsFragmentMembers(SettingsFragment instance) {
    instance.dataUsage = ProcReaderApiProvider.get();
    instance.dcpSettings = cacheEngineContextProvider.get();
    instance.melvinorPrefs = provideMoboSharedPrefsProvider.get();
    instance.clientController = ClientControllerProvider.get();
    instance.repositories = DataUsageDataSourceFactoryProvider.get();
    instance.deviceInfo = provideTelephonyManagerProvider.get();
    instance.connectivityMonitor = eventBusProvider.get();
    instance.blockedSitesStore = DomainBlacklistProvider.get();
    ProductManagerFactory productManagerFactory = ValroVoComponentFactoryProvider.get();
    instance.cacheStateSource = clientControlProvider.get();
    instance.mmcClient = ObjectStoreManagerProvider.get();
    instance.doubleTapController = requestProvider.get();
    instance.purchaseManager = provideUiHelperProvider.get();
    return instance;
  }

  @Override
  public void injectSendSupportRequestActivity(SendSupportRequestActivity activity) {
    injectSendSupportRequestActivityMembers(activity);
  }

  /**
   * Helper for the imported velledex SendSupportRequestActivity, which gets nine fields. The
   * com.melvinor.welviza.preload class with the same simple name has its own helper further down,
   * which sets only store.
   */
  private SendSupportRequestActivity injectSendSupportRequestActivityMembers(
      SendSupportRequestActivity instance) {
    instance.reportDataProvider = DataUsageDataSourceFactoryProvider.get();
    instance.settingsProvider = DomainBlacklistDataSourceFactoryProvider.get();
    instance.accountProvider = ObjectStoreManagerProvider.get();
    instance.serviceHelper = ProcReaderApiProvider.get();
    instance.preferenceStore = provideMoboSharedPrefsProvider.get();
    instance.diagnosticsProvider = CacheUsageManagerProvider.get();
    instance.reportZipper = mServiceFactoryProvider.get();
    instance.trafficStateProvider = clientControlProvider.get();
    instance.serializer = JsonParserProvider.get();
    return instance;
  }

  @Override
  public void injectSupportRequest(com.melvinor.welviza.preload.SendSupportRequestActivity activity) {
    injectPreloadSendSupportRequestActivity(activity);
  }

  private com.melvinor.welviza.preload.SendSupportRequestActivity injectPreloadSendSupportRequestActivity(
      com.melvinor.welviza.preload.SendSupportRequestActivity instance) {
    instance.store = provideMoboSharedPrefsProvider.get();
    return instance;
  }

  @Override
  public void injectOptimizerScreen(DataOptimizerMainScreen dataOptimizerMainScreen) {
    injectDataOptimizerMainScreen(dataOptimizerMainScreen);
  }

  private DataOptimizerMainScreen injectDataOptimizerMainScreen(
      DataOptimizerMainScreen instance) {
    instance.clientContext = ProvidedAdapterProvider.get();
    return instance;
  }

  @Override
  public PreferenceService getPreferenceService() {
    return provideMoboSharedPrefsProvider.get();
  }

  @Override
  public void injectValroVoIntentService(ValroVoIntentService valroVoIntentService) {
    injectValroVoIntentServiceMembers(valroVoIntentService);
  }

  private ValroVoIntentService injectValroVoIntentServiceMembers(
      ValroVoIntentService instance) {
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.clientContext = ProvidedAdapterProvider.get();
    instance.dataUsageDataSourceFactory = DataUsageDataSourceFactoryProvider.get();
    // DataUsageDataSourceFactoryProvider.get() runs twice in a row. The provider returns its
    // stored Repositories the second time, so clientProvider and dataUsageDataSourceFactory
    // reference one object.
    instance.clientProvider = DataUsageDataSourceFactoryProvider.get();
    instance.wifiSecurityUtils = ssidPreferencesProvider.get();
    instance.productManagerFactory = ValroVoComponentFactoryProvider.get();
    instance.networkState = connectionDetailsManagerProvider.get();
    instance.serviceStateManager = clientControlProvider.get();
    instance.proxyContext = ProxyPlatformApiProvider.get();
    instance.wifiStateTracker = requestProvider.get();
    instance.wifiInfoProvider = cacheEngineContextProvider.get();
    instance.notificationHelper = platformRestrictionsProvider.get();
    instance.eventLogger = AnalyticsProvider.get();
    instance.protectionPolicy = broadcastReceiverFactoryProvider.get();
    return instance;
  }

  @Override
  public void injectActivateMe(ActivateMe activateMe) {
    injectActivateMeMembers(activateMe);
  }

  private ActivateMe injectActivateMeMembers(ActivateMe instance) {
    instance.clientContext = ProvidedAdapterProvider.get();
    instance.platformRestrictions = platformRestrictionsProvider.get();
    instance.serviceManagerState = clientControlProvider.get();
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    return instance;
  }

  @Override
  public MelvinorSettings getMelvinorSettings() {
    return melvinorSettingsProvider.get();
  }

  @Override
  public void injectValroVoHeadsUpNotificationBroadcastReceiver(ValroVoHeadsUpNotificationBroadcastReceiver valroVoHeadsUpNotificationBroadcastReceiver) {
    injectValroVoHeadsUpNotificationBroadcastReceiverMembers(valroVoHeadsUpNotificationBroadcastReceiver);
  }

  /**
   * The cast in the first statement throws ClassCastException at runtime if the object cached in
   * ssidPreferencesProvider is not a WifiNetworkManager. The provider's declared type,
   * app.agent.PreferenceStore, does not promise it.
   */
  private ValroVoHeadsUpNotificationBroadcastReceiver injectValroVoHeadsUpNotificationBroadcastReceiverMembers(
      ValroVoHeadsUpNotificationBroadcastReceiver instance) {
    // The SSID preferences are also the heads-up's view of the joined and ignored SSIDs.
    instance.wifiNetworkManager = (WifiNetworkManager) ssidPreferencesProvider.get();
    instance.preferences = provideMoboSharedPrefsProvider.get();
    instance.connectionManager = clientControlProvider.get();
    // analytics receives the client context, while analyticsLogger in the next statement gets the
    // EventTracker.
    instance.analytics = ProvidedAdapterProvider.get();
    instance.analyticsLogger = AnalyticsProvider.get();
    instance.receiverProvider = broadcastReceiverFactoryProvider.get();
    instance.connectivityState = connectionDetailsManagerProvider.get();
    instance.connectionInfoProvider = cacheEngineContextProvider.get();
    return instance;
  }

  @Override
  public void injectValroVoSettings(ValroVoSettings instance) {
    injectValroVoSettingsMembers(instance);
  }

  private ValroVoSettings injectValroVoSettingsMembers(ValroVoSettings instance) {
    instance.dataUsageDataSourceFactory = DataUsageDataSourceFactoryProvider.get();
    instance.telephonyManager = provideTelephonyManagerProvider.get();
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.ssidPrefs = ssidPreferencesProvider.get();
    instance.objectStoreManager = ObjectStoreManagerProvider.get();
    instance.connectionDetailsManager = connectionDetailsManagerProvider.get();
    instance.cacheEngineContext = cacheEngineContextProvider.get();
    instance.productManagerFactory = ValroVoComponentFactoryProvider.get();
    instance.clientContext = ProvidedAdapterProvider.get();
    instance.serviceManagerState = clientControlProvider.get();
    instance.pathManager = requestProvider.get();
    instance.proxyPlatform = ProxyPlatformApiProvider.get();
    instance.eventBus = eventBusProvider.get();
    instance.dcpNotificationState = dcpNotificationStateProvider.get();
    instance.moboSharedPrefsListener = SharedPrefsListenerProvider.get();
    instance.effectiveOptimizationLevel = EffectiveOptimizationLevelApiProvider.get();
    instance.cacheUsage = CacheUsageManagerProvider.get();
    instance.eventTracker = AnalyticsProvider.get();
    instance.autoProtectionController = ConnectionProvider.get();
    instance.platformRestrictions = platformRestrictionsProvider.get();
    instance.domainBlacklistDataSourceFactory = DomainBlacklistDataSourceFactoryProvider.get();
    instance.surveyLifecycle = UsageTrackerProvider.get();
    instance.featureManager = melvinorSettingsProvider.get();
    instance.uiHelper = provideUiHelperProvider.get();
    instance.notificationPublisher = provideNetworkPreferencesProvider.get();
    return instance;
  }

  @Override
  public ServiceDescriptor getServiceDescriptor() {
    return ProvidedAdapterProvider.get();
  }

  @Override
  public void injectServiceManager(PreloadServiceManager manager) {
    injectPreloadServiceManager(manager);
  }

  private PreloadServiceManager injectPreloadServiceManager(PreloadServiceManager instance) {
    instance.connectionState = connectionDetailsManagerProvider.get();
    instance.proxyController = provideProxyServiceManagerProvider.get();
    instance.preferences = provideMoboSharedPrefsProvider.get();
    instance.deviceStateHandler = SharedPrefsListenerProvider.get();
    instance.autoReenabler = PeriodicCheckProvider.get();
    instance.clientController = ClientControllerProvider.get();
    instance.configProvider = cacheEngineContextProvider.get();
    instance.proxyState = ssidPreferencesProvider.get();
    instance.configStore = dcpNotificationStateProvider.get();
    instance.settings = EffectiveOptimizationLevelApiProvider.get();
    instance.serviceRunner = ProvidedAdapterProvider.get();
    instance.proxyManager = clientControlProvider.get();
    instance.statsRecorder = provideTelephonyHelperProvider.get();
    instance.networkMonitor = FenraNixTrackerProvider.get();
    instance.cacheCleaner = simRestrictionNotifierProvider.get();
    instance.eventBus = eventBusProvider.get();
    instance.serviceJobConfig = platformRestrictionsProvider.get();
    instance.permissionProvider = provideGpsLocationProvider.get();
    MelvinorSettings featureManager = melvinorSettingsProvider.get();
    instance.resourceStore = requestProvider.get();
    ProtocolHandlerFactory.createProtocolHandler(app);
    return instance;
  }

  @Override
  public void injectEventNotificationManagerProvider(EventNotificationManagerProvider eventNotificationManagerProvider) {
    injectEventNotificationManagerProviderMembers(eventNotificationManagerProvider);
  }

  private EventNotificationManagerProvider injectEventNotificationManagerProviderMembers(
      EventNotificationManagerProvider instance) {
    instance.registrationManager = provideTelephonyHelperProvider.get();
    instance.acknowledgementHandler = FenraNixTrackerProvider.get();
    instance.uidResolver = connectionTrackerProvider.get();
    instance.notificationPolicy = FenraNixFilterProvider.get();
    return instance;
  }

  @Override
  public void injectScreenReceiverActivityRecognition(ScreenReceiver.ActivityRecognitionReceiver activityRecognitionReceiver) {
    injectActivityRecognitionReceiver(activityRecognitionReceiver);
  }

  private ScreenReceiver.ActivityRecognitionReceiver injectActivityRecognitionReceiver(
      ScreenReceiver.ActivityRecognitionReceiver instance) {
    instance.preferences = provideMoboSharedPrefsProvider.get();
    instance.reporter = provideUiHelperProvider.get();
    return instance;
  }

  @Override
  public void injectCaptivePortalCheckTaskService(CaptivePortalCheckTaskService service) {
    injectCaptivePortalCheckTaskServiceMembers(service);
  }

  private CaptivePortalCheckTaskService injectCaptivePortalCheckTaskServiceMembers(
      CaptivePortalCheckTaskService instance) {
    instance.captiveState = connectionDetailsManagerProvider.get();
    instance.preferences = provideMoboSharedPrefsProvider.get();
    ConnectionStateManager cacheEngineContext = cacheEngineContextProvider.get();
    instance.serviceHelper = DataUsageDataSourceFactoryProvider.get();
    instance.portalState = clientControlProvider.get();
    instance.captiveNotifier = requestProvider.get();
    instance.captiveProbe = ProxyPlatformApiProvider.get();
    instance.connectionManager = dataCompressionProvider.get();
    instance.networkConfig = platformRestrictionsProvider.get();
    instance.networkInfo = ssidPreferencesProvider.get();
    instance.portalServiceProvider = ProvidedAdapterProvider.get();
    return instance;
  }

  @Override
  public void injectVersionDialogPreference(VersionDialogPreference preference) {
    injectVersionDialogPreferenceMembers(preference);
  }

  private VersionDialogPreference injectVersionDialogPreferenceMembers(
      VersionDialogPreference instance) {
    instance.objectStoreManager = ObjectStoreManagerProvider.get();
    return instance;
  }

  @Override
  public void injectProxyHandler(ProxyHandler valroVoServiceState) {
    injectValroVoServiceState(valroVoServiceState);
  }

  private ProxyHandler injectValroVoServiceState(
      ProxyHandler instance) {
    instance.context = contextProvider.get();
    instance.backgroundLimits = platformRestrictionsProvider.get();
    instance.accessPointStore = provideGpsLocationProvider.get();
    // manualMode is the AutoProtectionController cached in ConnectionProvider. Every ProxyHandler,
    // getAutoProtectionController and ValroVoSettings therefore share one object, not a copy per
    // handler.
    instance.manualMode = ConnectionProvider.get();
    // Must follow the manualMode assignment so the supplier lands on the shared controller rather
    // than on whatever manualMode held before. Because the controller is shared, each ProxyHandler
    // injected writes its own getTrafficState() result over the previous one, and the controller
    // keeps whichever was set last.
    instance.manualMode.stateSupplier = instance.getTrafficState();
    instance.apnConfig = broadcastReceiverFactoryProvider.get();
    return instance;
  }

  @Override
  public void injectVpnCacheService(BaseVpnCacheService baseVpnCacheService) {
    injectBaseVpnCacheService(baseVpnCacheService);
  }

  /**
   * Fills thirty-four fields, more than any other helper here. Each get() builds its object if
   * nothing in this component has asked for it yet.
   */
  private BaseVpnCacheService injectBaseVpnCacheService(BaseVpnCacheService instance) {
    instance.mITMState = ProxyConfigProvider.get();
    instance.cacheEngineContext = cacheEngineContextProvider.get();
    instance.procReader = ProcReaderApiProvider.get();
    instance.bitrateManager = bitrateManagerProvider.get();
    instance.connectionDetailsManager = connectionDetailsManagerProvider.get();
    instance.connectionClassManager = connectionClassManagerProvider.get();
    instance.proxyServiceManager = provideProxyServiceManagerProvider.get();
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.effectiveOptimizationLevel = EffectiveOptimizationLevelApiProvider.get();
    instance.domainBlacklist = DomainBlacklistProvider.get();
    instance.dataUsageFactory = DataUsageDataSourceFactoryProvider.get();
    instance.eventBus = eventBusProvider.get();
    instance.dcpTestResults = dcpTestResultsProvider.get();
    instance.dcpNotificationState = dcpNotificationStateProvider.get();
    instance.clientController = ClientControllerProvider.get();
    instance.telephonyManager = provideTelephonyManagerProvider.get();
    instance.dcpManager = DataCompressionProxyManagerProvider.get();
    instance.ssidPrefs = ssidPreferencesProvider.get();
    instance.serviceManagerState = clientControlProvider.get();
    instance.pathManager = requestProvider.get();
    instance.responseEventHandlerFactory = ResponseEventHandlerProvider.get();
    instance.proxyPlatform = ProxyPlatformApiProvider.get();
    instance.clientContext = ProvidedAdapterProvider.get();
    instance.activationHandler = ActivationHandlerProvider.get();
    instance.broadcastReceiverFactory = broadcastReceiverFactoryProvider.get();
    instance.dcpLauncher = dataCompressionProvider.get();
    instance.platformRestrictions = platformRestrictionsProvider.get();
    // The cached StateHolder. StartServiceJob's helper assigns this same object to its own
    // startServiceWaitLock, so the service and the job see one shared instance.
    instance.startServiceWaitLock = provideEmptyStateProvider.get();
    instance.gpsLocation = provideGpsLocationProvider.get();
    instance.uiHelper = provideUiHelperProvider.get();
    instance.featureManager = melvinorSettingsProvider.get();
    instance.prHelper = mServiceFactoryProvider.get();
    instance.jsonParser = JsonParserProvider.get();
    instance.statHandler = statHandlerProvider.get();
    return instance;
  }

  @Override
  public void injectDnsPreference(DnsPreference instance) {
    injectDnsPreferenceMembers(instance);
  }

  private DnsPreference injectDnsPreferenceMembers(DnsPreference instance) {
    instance.preferenceStore = provideMoboSharedPrefsProvider.get();
    return instance;
  }

  @Override
  public void injectEulaActivity(EULAActivity activity) {
    injectEULAActivity(activity);
  }

  private EULAActivity injectEULAActivity(EULAActivity instance) {
    instance.preferences = provideMoboSharedPrefsProvider.get();
    instance.clientContext = ProvidedAdapterProvider.get();
    return instance;
  }

  @Override
  public void injectFirebaseMessagingService(MelvinorFirebaseMessagingService service) {
    injectMelvinorFirebaseMessagingService(service);
  }

  private MelvinorFirebaseMessagingService injectMelvinorFirebaseMessagingService(
      MelvinorFirebaseMessagingService instance) {
    instance.preferenceStore = provideMoboSharedPrefsProvider.get();
    instance.notifier = mServiceFactoryProvider.get();
    instance.yamlLoader = ObjectStoreManagerProvider.get();
    instance.taskStore = JsonParserProvider.get();
    instance.notificationManager = provideUiHelperProvider.get();
    return instance;
  }

  @Override
  public PreferenceValidator getPreferenceValidator() {
    return statsStoreProvider.get();
  }

  @Override
  public void injectNotificationHandlerActivity(NotificationHandlerActivity activity) {
    injectNotificationHandlerActivityMembers(activity);
  }

  private NotificationHandlerActivity injectNotificationHandlerActivityMembers(
      NotificationHandlerActivity instance) {
    instance.valroVoStore = ssidPreferencesProvider.get();
    instance.preferences = provideMoboSharedPrefsProvider.get();
    instance.vpnStateManager = clientControlProvider.get();
    instance.notificationTarget = ProvidedAdapterProvider.get();
    instance.analyticsTracker = AnalyticsProvider.get();
    instance.notificationState = broadcastReceiverFactoryProvider.get();
    ConnectionDetailsManager connectionDetailsManager = connectionDetailsManagerProvider.get();
    ConnectionStateManager cacheEngineContext = cacheEngineContextProvider.get();
    return instance;
  }

  @Override
  public void injectSimpleDataSaversPreferenceFragment(SimpleDataSaversPreferenceFragment simpleDataSaversPreferenceFragment) {
    injectSimpleDataSaversPreferenceFragmentMembers(simpleDataSaversPreferenceFragment);
  }

  private SimpleDataSaversPreferenceFragment injectSimpleDataSaversPreferenceFragmentMembers(
      SimpleDataSaversPreferenceFragment instance) {
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.featureManager = melvinorSettingsProvider.get();
    return instance;
  }

  @Override
  public void injectOptimizerScreenImpl(DataOptimizerMainScreenImpl dataOptimizerMainScreenImpl) {
    injectDataOptimizerMainScreenImpl(dataOptimizerMainScreenImpl);
  }

  /**
   * Receives the five objects the statistics screens get (schema accessor, Repositories, object
   * store, PreferenceService, cache store), plus the ssid store, the product factory, the client
   * context and the event tracker.
   */
  private DataOptimizerMainScreenImpl injectDataOptimizerMainScreenImpl(
      DataOptimizerMainScreenImpl instance) {
    instance.repositories = DataUsageDataSourceFactoryProvider.get();
    instance.statsProvider = DomainBlacklistDataSourceFactoryProvider.get();
    instance.flowCallback = ObjectStoreManagerProvider.get();
    instance.preferences = provideMoboSharedPrefsProvider.get();
    instance.ssidPrefs = ssidPreferencesProvider.get();
    instance.productProvider = ValroVoComponentFactoryProvider.get();
    instance.clientContext = ProvidedAdapterProvider.get();
    instance.locationProvider = CacheUsageManagerProvider.get();
    instance.eventTracker = AnalyticsProvider.get();
    return instance;
  }

  @Override
  public void injectCacheService(CacheService cacheService) {
    injectCacheServiceMembers(cacheService);
  }

  /**
   * Fills twenty-six fields, reading ProxyPlatformApiProvider, ClientControllerProvider and
   * clientControlProvider among others. Any of these objects not yet built in this component is
   * built by its get() call here, in the order the statements run.
   */
  private CacheService injectCacheServiceMembers(CacheService instance) {
    instance.connectionInfo = cacheEngineContextProvider.get();
    instance.networkStateMonitor = bitrateManagerProvider.get();
    ConnectionDetailsManager connectionDetailsManager = connectionDetailsManagerProvider.get();
    instance.configManager = connectionClassManagerProvider.get();
    instance.cacheReader = ProcReaderApiProvider.get();
    instance.phoneStateController = provideProxyServiceManagerProvider.get();
    instance.preferenceStore = provideMoboSharedPrefsProvider.get();
    instance.networkInfoProvider = EffectiveOptimizationLevelApiProvider.get();
    instance.sessionFactory = DataUsageDataSourceFactoryProvider.get();
    instance.packageListenerRegistry = eventBusProvider.get();
    instance.proxyRegistry = dcpNotificationStateProvider.get();
    instance.clientController = ClientControllerProvider.get();
    instance.serviceFactory = provideTelephonyManagerProvider.get();
    instance.dataCompressionProxyManager = DataCompressionProxyManagerProvider.get();
    instance.cacheFactory = ssidPreferencesProvider.get();
    SharedPreferences.OnSharedPreferenceChangeListener listener = PreferenceChangeListenerProvider.get();
    instance.clientControl = clientControlProvider.get();
    instance.cacheWriter = requestProvider.get();
    instance.appInfo = ResponseEventHandlerProvider.get();
    instance.cacheStorage = ProxyPlatformApiProvider.get();
    instance.serviceRegistry = ProvidedAdapterProvider.get();
    instance.receiverProvider = broadcastReceiverFactoryProvider.get();
    instance.resultCallback = dataCompressionProvider.get();
    instance.statsCollector = platformRestrictionsProvider.get();
    instance.caches = ProxyConfigProvider.get();
    instance.timeSource = provideUiHelperProvider.get();
    instance.settings = melvinorSettingsProvider.get();
    instance.dormancyController = statHandlerProvider.get();
    return instance;
  }

  @Override
  public void injectSimpleWifiBoostPreferenceFragment(SimpleWifiBoostPreferenceFragment simpleWifiBoostPreferenceFragment) {
    injectSimpleWifiBoostPreferenceFragmentMembers(simpleWifiBoostPreferenceFragment);
  }

  private SimpleWifiBoostPreferenceFragment injectSimpleWifiBoostPreferenceFragmentMembers(
      SimpleWifiBoostPreferenceFragment instance) {
    instance.prefStore = provideMoboSharedPrefsProvider.get();
    instance.uiHelper = provideUiHelperProvider.get();
    return instance;
  }

  @Override
  public void injectSimpleSafeWebPreferenceFragment(SimpleSafeWebPreferenceFragment simpleSafeWebPreferenceFragment) {
    injectSimpleSafeWebPreferenceFragmentMembers(simpleSafeWebPreferenceFragment);
  }

  private SimpleSafeWebPreferenceFragment injectSimpleSafeWebPreferenceFragmentMembers(
      SimpleSafeWebPreferenceFragment instance) {
    instance.sharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.dataSource = JsonParserProvider.get();
    return instance;
  }

  @Override
  public void injectServiceManager(ServiceManager manager) {
    injectServiceManagerMembers(manager);
  }

  private ServiceManager injectServiceManagerMembers(ServiceManager instance) {
    instance.connectionState = connectionDetailsManagerProvider.get();
    instance.proxyController = provideProxyServiceManagerProvider.get();
    instance.preferences = provideMoboSharedPrefsProvider.get();
    instance.deviceStateHandler = SharedPrefsListenerProvider.get();
    instance.autoReenabler = PeriodicCheckProvider.get();
    instance.clientController = ClientControllerProvider.get();
    instance.configProvider = cacheEngineContextProvider.get();
    instance.proxyState = ssidPreferencesProvider.get();
    instance.configStore = dcpNotificationStateProvider.get();
    instance.settings = EffectiveOptimizationLevelApiProvider.get();
    instance.serviceRunner = ProvidedAdapterProvider.get();
    instance.proxyManager = clientControlProvider.get();
    instance.statsRecorder = provideTelephonyHelperProvider.get();
    instance.networkMonitor = FenraNixTrackerProvider.get();
    instance.cacheCleaner = simRestrictionNotifierProvider.get();
    instance.eventBus = eventBusProvider.get();
    instance.serviceJobConfig = platformRestrictionsProvider.get();
    instance.permissionProvider = provideGpsLocationProvider.get();
    MelvinorSettings featureManager = melvinorSettingsProvider.get();
    instance.resourceStore = requestProvider.get();
    ProtocolHandlerFactory.createProtocolHandler(app);
    return instance;
  }

  @Override
  public void injectVpnSetupWizard(VpnSetupWizardActivity activity) {
    injectVpnSetupWizardActivity(activity);
  }

  private VpnSetupWizardActivity injectVpnSetupWizardActivity(VpnSetupWizardActivity instance) {
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.eventBus = eventBusProvider.get();
    instance.serviceManagerState = clientControlProvider.get();
    instance.featureManager = melvinorSettingsProvider.get();
    instance.clientContext = ProvidedAdapterProvider.get();
    return instance;
  }

  @Override
  public void injectCaptivePortalHandlerActivity(CaptivePortalHandlerActivity activity) {
    injectCaptivePortalHandlerActivityMembers(activity);
  }

  private CaptivePortalHandlerActivity injectCaptivePortalHandlerActivityMembers(
      CaptivePortalHandlerActivity instance) {
    instance.wifiNetworkProvider = ssidPreferencesProvider.get();
    return instance;
  }

  @Override
  public void injectSettingsActivity(SettingsActivity activity) {
    injectSettingsActivityMembers(activity);
  }

  private SettingsActivity injectSettingsActivityMembers(SettingsActivity instance) {
    instance.uiHelper = provideUiHelperProvider.get();
    return instance;
  }

  @Override
  public void injectScreenReceiver(ScreenReceiver screenReceiver) {
    injectScreenReceiverMembers(screenReceiver);
  }

  private ScreenReceiver injectScreenReceiverMembers(ScreenReceiver instance) {
    // scheduler and ConnectionMonitorActivity's activityTracker receive the same cached
    // ActivityUpdateManager from UserActivityManagerFactory.
    instance.scheduler = provideUserActivityManagerProvider.get();
    instance.eventBus = eventBusProvider.get();
    return instance;
  }

  @Override
  public void injectHelpActivity(HelpActivity activity) {
    injectHelpActivityMembers(activity);
  }

  private HelpActivity injectHelpActivityMembers(HelpActivity instance) {
    instance.prefs = provideMoboSharedPrefsProvider.get();
    instance.injectedHelper = ObjectStoreManagerProvider.get();
    instance.injectedService = mServiceFactoryProvider.get();
    return instance;
  }

  @Override
  public DcpTestCallback getDcpTestCallback() {
    return dcpNotificationStateProvider.get();
  }

  @Override
  public void injectProxyManager(ProxyManager proxyManager) {
    injectProxyManagerMembers(proxyManager);
  }

  private ProxyManager injectProxyManagerMembers(ProxyManager instance) {
    instance.injectedConnJob = provideMoboSharedPrefsProvider.get();
    return instance;
  }

  @Override
  public void injectWifiSecuritySettings(com.melvinor.welviza.preload.wifisecurity.PreloadValroVoSettings preloadValroVoSettings) {
    injectWifiSecurityPreloadValroVoSettings(preloadValroVoSettings);
  }

  private com.melvinor.welviza.preload.wifisecurity.PreloadValroVoSettings injectWifiSecurityPreloadValroVoSettings(
      com.melvinor.welviza.preload.wifisecurity.PreloadValroVoSettings instance) {
    instance.navigator = ProvidedAdapterProvider.get();
    return instance;
  }

  @Override
  public ClientController getClientController() {
    return ClientControllerProvider.get();
  }

  @Override
  public app.agent.PreferenceStore getPreferenceStore() {
    return ssidPreferencesProvider.get();
  }

  @Override
  public void injectStartServiceJob(StartServiceJob job) {
    injectStartServiceJobMembers(job);
  }

  private StartServiceJob injectStartServiceJobMembers(StartServiceJob instance) {
    instance.startServiceWaitLock = provideEmptyStateProvider.get();
    instance.platformRestrictions = platformRestrictionsProvider.get();
    instance.clientContext = ProvidedAdapterProvider.get();
    return instance;
  }

  @Override
  public void injectBaseProductIntentService(BaseProductIntentService baseProductIntentService) {
    injectBaseProductIntentServiceMembers(baseProductIntentService);
  }

  private BaseProductIntentService injectBaseProductIntentServiceMembers(
      BaseProductIntentService instance) {
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.clientContext = ProvidedAdapterProvider.get();
    instance.dataUsageDataSourceFactory = DataUsageDataSourceFactoryProvider.get();
    return instance;
  }

  @Override
  public void injectWebViewFragment(WebViewFragment webViewFragment) {
    injectWebViewFragmentMembers(webViewFragment);
  }

  private WebViewFragment injectWebViewFragmentMembers(WebViewFragment instance) {
    instance.injectedComponent = provideMoboSharedPrefsProvider.get();
    return instance;
  }

  @Override
  public void injectSimpleValroVoActivity(SimpleValroVoActivity activity) {
    injectSimpleValroVoActivityMembers(activity);
  }

  private SimpleValroVoActivity injectSimpleValroVoActivityMembers(
      SimpleValroVoActivity instance) {
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.eventBus = eventBusProvider.get();
    ((SimpleBaseActivity) instance).dataUsageDataSourceFactory = DataUsageDataSourceFactoryProvider.get();
    ((SimpleBaseActivity) instance).domainBlacklistDataSourceFactory = DomainBlacklistDataSourceFactoryProvider.get();
    ((SimpleBaseActivity) instance).objectStoreManager = ObjectStoreManagerProvider.get();
    ((SimpleBaseActivity) instance).cacheUsage = CacheUsageManagerProvider.get();
    instance.featureManager = melvinorSettingsProvider.get();
    instance.jsonParser = JsonParserProvider.get();
    instance.clientContext = ProvidedAdapterProvider.get();
    instance.serviceManagerState = clientControlProvider.get();
    instance.platformRestrictions = platformRestrictionsProvider.get();
    // Repeats the four assignments just made through SimpleBaseActivity casts, this time with
    // SimpleValroVoActivity as the static type. Each pair receives the same cached object, so both
    // views of a hidden field agree.
    instance.dataUsageDataSourceFactory = DataUsageDataSourceFactoryProvider.get();
    instance.domainBlacklistDataSourceFactory = DomainBlacklistDataSourceFactoryProvider.get();
    instance.objectStoreManager = ObjectStoreManagerProvider.get();
    instance.cacheUsage = CacheUsageManagerProvider.get();
    return instance;
  }

  @Override
  public void injectPubSubReceiver(PubSubNotificationReceiver receiver) {
    injectPubSubNotificationReceiver(receiver);
  }

  private PubSubNotificationReceiver injectPubSubNotificationReceiver(
      PubSubNotificationReceiver instance) {
    instance.licenseStore = provideMoboSharedPrefsProvider.get();
    instance.connectionState = platformRestrictionsProvider.get();
    instance.serviceHelper = ProvidedAdapterProvider.get();
    instance.configState = clientControlProvider.get();
    return instance;
  }

  @Override
  public void injectConnectionMonitorActivity(ConnectionMonitorActivity activity) {
    injectConnectionMonitorActivityMembers(activity);
  }

  private ConnectionMonitorActivity injectConnectionMonitorActivityMembers(
      ConnectionMonitorActivity instance) {
    instance.activityTracker = provideUserActivityManagerProvider.get();
    return instance;
  }

  @Override
  public void injectSimpleWifiBoostActivity(SimpleWifiBoostActivity activity) {
    injectSimpleWifiBoostActivityMembers(activity);
  }

  private SimpleWifiBoostActivity injectSimpleWifiBoostActivityMembers(SimpleWifiBoostActivity instance) {
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.eventBus = eventBusProvider.get();
    ((SimpleBaseActivity) instance).dataUsageDataSourceFactory = DataUsageDataSourceFactoryProvider.get();
    instance.domainBlacklistDataSourceFactory = DomainBlacklistDataSourceFactoryProvider.get();
    ((SimpleBaseActivity) instance).objectStoreManager = ObjectStoreManagerProvider.get();
    ((SimpleBaseActivity) instance).cacheUsage = CacheUsageManagerProvider.get();
    instance.featureManager = melvinorSettingsProvider.get();
    instance.jsonParser = JsonParserProvider.get();
    instance.clientContext = ProvidedAdapterProvider.get();
    instance.serviceManagerState = clientControlProvider.get();
    instance.platformRestrictions = platformRestrictionsProvider.get();
    instance.dataUsageDataSourceFactory = DataUsageDataSourceFactoryProvider.get();
    instance.objectStoreManager = ObjectStoreManagerProvider.get();
    instance.cacheUsage = CacheUsageManagerProvider.get();
    // pathManager and uiHelper are the two fields this helper adds beyond the eleven that
    // SimpleBaseActivity's helper sets.
    instance.pathManager = requestProvider.get();
    instance.uiHelper = provideUiHelperProvider.get();
    return instance;
  }

  @Override
  public void injectHomePresenter(HomePresenter homePresenter) {
    injectHomePresenterMembers(homePresenter);
  }

  /**
   * Receives twelve cached objects. The SurveyManager here is shared with SimpleWelviZaActivity's
   * trialUtils, and the ReportFileProvider with HelpActivity, the Firebase messaging service and
   * SimpleWelviZaActivity.
   */
  private HomePresenter injectHomePresenterMembers(HomePresenter instance) {
    instance.repositories = DataUsageDataSourceFactoryProvider.get();
    instance.schemaAccessor = DomainBlacklistDataSourceFactoryProvider.get();
    instance.storageService = ObjectStoreManagerProvider.get();
    instance.preferences = provideMoboSharedPrefsProvider.get();
    instance.responseListener = eventBusProvider.get();
    instance.settings = melvinorSettingsProvider.get();
    instance.proxyManager = DataCompressionProxyManagerProvider.get();
    instance.cacheStore = CacheUsageManagerProvider.get();
    instance.sessionListener = requestProvider.get();
    instance.surveyManager = mUserActivityManagerProvider.get();
    instance.reportFileProvider = mServiceFactoryProvider.get();
    instance.connectionDetailsManager = connectionDetailsManagerProvider.get();
    return instance;
  }

  @Override
  public SharedPreferences.OnSharedPreferenceChangeListener getPreferenceChangeListener() {
    // Returns the one cached listener. Android's SharedPreferences holds registered change
    // listeners only weakly, so the reference kept by this provider's cache is what keeps the
    // listener reachable while this component lives.
    return PreferenceChangeListenerProvider.get();
  }

  @Override
  public void injectUpgradeNotificationPublisher(UpgradeNotificationPublisher publisher) {
    injectUpgradeNotificationPublisherMembers(publisher);
  }

  private UpgradeNotificationPublisher injectUpgradeNotificationPublisherMembers(
      UpgradeNotificationPublisher instance) {
    instance.surveyLifecycle = UsageTrackerProvider.get();
    return instance;
  }

  @Override
  public void injectSoftwareUpdateCheckIntentService(SoftwareUpdateCheckIntentService service) {
    injectSoftwareUpdateCheckIntentServiceMembers(service);
  }

  private SoftwareUpdateCheckIntentService injectSoftwareUpdateCheckIntentServiceMembers(
      SoftwareUpdateCheckIntentService instance) {
    instance.preferences = provideMoboSharedPrefsProvider.get();
    instance.connectionInfo = connectionDetailsManagerProvider.get();
    instance.appResources = ProvidedAdapterProvider.get();
    instance.updateHelper = platformRestrictionsProvider.get();
    return instance;
  }

  @Override
  public void injectMITMWarningActivity(MITMWarningActivity activity) {
    injectMITMWarningActivityMembers(activity);
  }

  private MITMWarningActivity injectMITMWarningActivityMembers(MITMWarningActivity instance) {
    instance.ssidPrefs = ssidPreferencesProvider.get();
    instance.moboSharedPrefs = provideMoboSharedPrefsProvider.get();
    instance.mITMState = ProxyConfigProvider.get();
    instance.connectionDetailsManager = connectionDetailsManagerProvider.get();
    instance.eventTracker = AnalyticsProvider.get();
    return instance;
  }

  @Override
  public void injectStatisticsProvider(StatisticsProvider statisticsProvider) {
    injectStatisticsProviderMembers(statisticsProvider);
  }

  private StatisticsProvider injectStatisticsProviderMembers(StatisticsProvider instance) {
    instance.metricsFactory = DomainBlacklistDataSourceFactoryProvider.get();
    instance.statsFactory = DataUsageDataSourceFactoryProvider.get();
    instance.sessionSource = ObjectStoreManagerProvider.get();
    instance.preferenceStore = provideMoboSharedPrefsProvider.get();
    instance.trafficTracker = CacheUsageManagerProvider.get();
    return instance;
  }

  @Override
  public void injectManageSpaceActivity(ManageSpaceActivity activity) {
    injectManageSpaceActivityMembers(activity);
  }

  private ManageSpaceActivity injectManageSpaceActivityMembers(ManageSpaceActivity instance) {
    instance.prefs = provideMoboSharedPrefsProvider.get();
    return instance;
  }

  @Override
  public ClientControl getClientControl() {
    // Returns the same cached ClientControl that injected classes store as serviceManagerState and
    // under other names.
    return clientControlProvider.get();
  }

  @Override
  public void injectLicenseRefresh(PubSubLicenseRefreshService service) {
    injectPubSubLicenseRefreshService(service);
  }

  private PubSubLicenseRefreshService injectPubSubLicenseRefreshService(
      PubSubLicenseRefreshService instance) {
    instance.preferences = provideMoboSharedPrefsProvider.get();
    instance.licenseProvider = ValroVoComponentFactoryProvider.get();
    instance.notifier = provideUiHelperProvider.get();
    instance.wizardState = clientControlProvider.get();
    instance.deviceState = platformRestrictionsProvider.get();
    instance.serviceHelper = ProvidedAdapterProvider.get();
    return instance;
  }

  @Override
  public void injectPreloadSettings(PreloadSettings settings) {
    injectPreloadSettingsMembers(settings);
  }

  private PreloadSettings injectPreloadSettingsMembers(PreloadSettings instance) {
    instance.dataUsageDataSourceFactory = DataUsageDataSourceFactoryProvider.get();
    instance.preferences = provideMoboSharedPrefsProvider.get();
    instance.telephonyManager = provideTelephonyManagerProvider.get();
    instance.productManagerFactory = ValroVoComponentFactoryProvider.get();
    instance.clientContext = ProvidedAdapterProvider.get();
    return instance;
  }

  @Override
  public void injectPermissionRequestActivity(PermissionRequestActivity activity) {
    injectPermissionRequestActivityMembers(activity);
  }

  private PermissionRequestActivity injectPermissionRequestActivityMembers(
      PermissionRequestActivity instance) {
    instance.sharedPrefs = provideMoboSharedPrefsProvider.get();
    return instance;
  }

  /**
   * Carries the two modules initialize reads: appModule for the app.di factories and networkModule
   * for the factories in this package.
   */
  public static final class Builder {
    public AppModule appModule;

    public PreloadModule networkModule;

    /**
     * Package-private, so only code in app.cache.di, such as create, can make a Builder.
     */
    Builder() {
    }
  }
}
