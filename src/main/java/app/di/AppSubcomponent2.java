package app.di;

import dagger.Subcomponent;

import javax.inject.Singleton;

/**
 * Every service, receiver and job listed here gets its fields from this one subcomponent, so any
 * type that needs injection has to be added below or its fields stay null.
 */
@Subcomponent(modules = {app.di.AppModule.class})
@Singleton
public interface AppSubcomponent2 {
    app.account.ServiceDescriptor getEventBus();

    app.reminders.AutoProtectionController getServiceLocator();

    app.di.MelvinorSettings getComponentHolder();

    app.agent.PreferenceStore getNetworkInfo();

    app.preferences.PreferenceService getSharedPrefsApi();

    app.preferences.PreferenceValidator getDiskSpaceProvider();

    app.cache.manager.PrivacyToggle getActivityRegistry();

    android.content.SharedPreferences.OnSharedPreferenceChangeListener getPreferenceChangeListener();

    app.network.captiveprobe.DcpTestCallback getConfigSource();

    void injectBaseProductIntentService(com.velledex.billing.services.BaseProductIntentService obj);

    void injectRetryServerService(com.velledex.billing.services.RetryServerIntentService obj);

    void injectValroVoRetryService(com.velledex.billing.services.ValroVoRetryServerIntentService obj);

    // The method name says user activity, but the parameter type is ActivityUpdateManager; callers
    // have to go by the type.
    void injectUserActivityManager(app.activity.ActivityUpdateManager obj);

    void injectGenericNotificationPublisher(com.velledex.util.GenericNotificationPublisher obj);

    void injectSurveyNotificationPublisher(com.velledex.util.SurveyNotificationPublisher obj);

    void injectEventNotificationManagerProvider(com.velledex.cacheengine.manager.EventNotificationManagerProvider obj);

    void injectUpgradeNotificationPublisher(com.velledex.util.UpgradeNotificationPublisher obj);

    void injectSoftwareUpdateCheckIntentService(com.velledex.cacheengine.manager.SoftwareUpdateCheckIntentService obj);

    void injectScreenReceiver(com.velledex.cacheengine.manager.ScreenReceiver obj);

    void injectStartServiceJob(com.velledex.util.StartServiceJob obj);

    // A nested receiver class needs its own injection method; the one for ScreenReceiver does not
    // reach it.
    void injectScreenReceiverActivityRecognition(com.velledex.cacheengine.manager.ScreenReceiver.ActivityRecognitionReceiver obj);

    // Members-injection methods only fill fields on an instance the platform has already created;
    // they never build the object themselves.
    void injectPermissionRequestActivity(com.velledex.cacheengine.permissions.PermissionRequestActivity obj);

    void injectWifiSessionListener(com.velledex.cacheengine.manager.WifiSessionListenerIntentService obj);

    void injectStatisticsProvider(com.velledex.cacheengine.StatisticsProvider obj);

    void injectSoftwareUpdateManager(com.velledex.cacheengine.manager.SoftwareUpdateManager obj);

    void injectCaptivePortalCheckTaskService(com.velledex.cacheengine.manager.CaptivePortalCheckTaskService obj);

    void injectFirebaseMessagingService(com.velledex.cacheengine.firebase.MelvinorFirebaseMessagingService obj);

    void injectProxyManager(com.velledex.cacheengine.manager.ProxyManager obj);

    void injectCacheService(com.velledex.cacheengine.CacheService obj);

    void injectServiceManager(com.velledex.cacheengine.manager.ServiceManager obj);

    void injectServiceManagerService(com.velledex.cacheengine.manager.ServiceManagerIntentService obj);

    void injectServiceHolder(app.cache.manager.ProxyHandler obj);

    void injectConnectivityPoller(com.velledex.util.ConnectivityPoller obj);

    // The provision methods from here down hand out graph objects for code that cannot use field
    // injection. Several names do not match their return types, so callers should go by the type.
    com.velledex.cacheengine.manager.ClientController getClientController();

    app.cache.config.ConnectionDetailsManager getApiHolder();

    app.network.captiveprobe.ProxyContext getDcpProbe();

    app.cache.manager.ClientControl getSoftwareUpdateInstaller();
}
