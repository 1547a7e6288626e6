/*
 * Declares a Dagger subcomponent over AppModule that the app's Android classes use to reach shared
 * objects. Provision methods such as getPreferenceService return ready-built objects from the
 * graph. The void inject methods instead take an instance created outside the graph, such as an
 * activity, fragment, service, receiver, preference or presenter, and fill its @Inject members.
 * The @Singleton scope ties singleton bindings to one instance of this subcomponent, so everything
 * obtained from the same instance shares them.
 */
package app.di;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;
import com.velledex.cacheengine.preference.DnsPreference;
import com.velledex.cacheengine.preference.VersionDialogPreference;
import com.velledex.cacheengine.app.trial.SimpleIconTextActivity;
import com.velledex.cacheengine.app.blacklist.DomainBlacklistDialogActivity;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaversPreferenceFragment;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostPreferenceFragment;
import com.velledex.cacheengine.app.misc.SettingsActivity;
import com.velledex.cacheengine.ui.mitm.MITMWarningActivity;

import app.wifisecurity.ui.WebViewFragment;

import dagger.Subcomponent;

import javax.inject.Singleton;
import app.daltavel.DaltaVelDialog;
import com.velledex.cacheengine.app.wifisecurity.DoNotWarnListActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;
import com.velledex.cacheengine.app.safeweb.SimpleSafeWebPreferenceFragment;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.ManageSpaceActivity;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.cacheengine.app.welviza.SimpleWelviZaActivity;
import com.velledex.cacheengine.app.welviza.WelviZaActivity;
import app.daltavel.SavingsFragment;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import app.daltavel.StatisticsFragment;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaverActivity;
import app.daltavel.SettingsFragment;
import com.velledex.cacheengine.app.wifisecurity.ValroVoIntentService;
import com.velledex.cacheengine.app.wifisecurity.ValroVoHeadsUpNotificationBroadcastReceiver;
import com.velledex.cacheengine.app.wifisecurity.NotificationHandlerActivity;
import com.velledex.cacheengine.wifibonding.CaptivePortalHandlerActivity;
import com.velledex.cacheengine.app.valrovo.SimpleValroVoActivity;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostActivity;
import app.welviza.ui.HomePresenter;

/**
 * Bindings come from AppModule; the factory classes in this package each hold an AppModule
 * reference and build one bound type from their providers.
 */
@Subcomponent(modules = {AppModule.class })
@Singleton
public interface AppSubcomponent {
    // Each get method returns the object the graph binds for its return type; with a @Singleton
    // binding, repeated calls on one subcomponent instance return the same object.
    app.account.ServiceDescriptor getServiceDescriptor();

    app.reminders.AutoProtectionController getAutoProtectionController();

    app.di.MelvinorSettings getMelvinorSettings();

    app.agent.PreferenceStore getPreferenceStore();

    app.preferences.PreferenceService getPreferenceService();

    app.preferences.PreferenceValidator getPreferenceValidator();

    app.cache.manager.PrivacyToggle getPrivacyToggle();

    // The return type is Android's listener interface, so callers receive whatever the graph binds
    // to it and can register it with SharedPreferences without depending on a concrete class.
    android.content.SharedPreferences.OnSharedPreferenceChangeListener getPreferenceChangeListener();

    app.network.captiveprobe.DcpTestCallback getDcpTestCallback();

    // Member injection fills only the @Inject fields and methods visible through the declared
    // parameter type. A subclass of BaseProductIntentService passed here keeps its own @Inject
    // fields empty, which is why each type that needs injection has its own method.
    void injectBaseProductIntentService(com.velledex.billing.services.BaseProductIntentService target);

    void injectRetryServerService(com.velledex.billing.services.RetryServerIntentService target);

    void injectValroVoRetryService(com.velledex.billing.services.ValroVoRetryServerIntentService target);

    void injectActivityUpdateManager(app.activity.ActivityUpdateManager target);

    void injectGenericNotificationPublisher(com.velledex.util.GenericNotificationPublisher target);

    void injectSurveyNotificationPublisher(com.velledex.util.SurveyNotificationPublisher target);

    void injectEventNotificationManagerProvider(com.velledex.cacheengine.manager.EventNotificationManagerProvider target);

    void injectUpgradeNotificationPublisher(com.velledex.util.UpgradeNotificationPublisher target);

    void injectSoftwareUpdateCheckIntentService(com.velledex.cacheengine.manager.SoftwareUpdateCheckIntentService target);

    void injectScreenReceiver(com.velledex.cacheengine.manager.ScreenReceiver target);

    void injectStartServiceJob(com.velledex.util.StartServiceJob target);

    // The nested ActivityRecognitionReceiver gets a separate method because injecting
    // ScreenReceiver does not reach another class, even one nested inside it.
    void injectScreenReceiverActivityRecognition(com.velledex.cacheengine.manager.ScreenReceiver.ActivityRecognitionReceiver target);

    void injectPermissionRequestActivity(com.velledex.cacheengine.permissions.PermissionRequestActivity target);

    void injectWifiSessionListener(com.velledex.cacheengine.manager.WifiSessionListenerIntentService target);

    void injectStatisticsProvider(com.velledex.cacheengine.StatisticsProvider target);

    void injectSoftwareUpdateManager(com.velledex.cacheengine.manager.SoftwareUpdateManager target);

    void injectCaptivePortalCheckTaskService(com.velledex.cacheengine.manager.CaptivePortalCheckTaskService target);

    // Targets like this service are instantiated by the Android system, not by Dagger. The
    // instance has to call this method itself before it reads any injected field; until then those
    // fields hold their default values.
    void injectFirebaseMessagingService(com.velledex.cacheengine.firebase.MelvinorFirebaseMessagingService target);

    void injectProxyManager(com.velledex.cacheengine.manager.ProxyManager target);

    void injectCacheService(com.velledex.cacheengine.CacheService target);

    void injectServiceManager(com.velledex.cacheengine.manager.ServiceManager target);

    void injectServiceManagerService(com.velledex.cacheengine.manager.ServiceManagerIntentService target);

    void injectProxyHandler(app.cache.manager.ProxyHandler target);

    void injectConnectivityPoller(com.velledex.util.ConnectivityPoller target);

    // The provision methods from here down hand out graph objects for code that cannot use field
    // injection.
    com.velledex.cacheengine.manager.ClientController getClientController();

    // Exposes the same ConnectionDetailsManager binding that CacheEngineService receives through
    // its constructor.
    app.cache.config.ConnectionDetailsManager getConnectionDetailsManager();

    app.network.captiveprobe.ProxyContext getProxyContext();

    app.cache.manager.ClientControl getClientControl();

  // Preference objects are created outside the graph, so they are filled by member injection
  // rather than constructor injection.
  void injectVersionDialogPreference(VersionDialogPreference preference);

  void injectDnsPreference(DnsPreference preference);

  void injectSimpleIconTextActivity(SimpleIconTextActivity activity);

  void injectDomainBlacklistDialogActivity(DomainBlacklistDialogActivity activity);

  void injectSimpleDataSaversPreferenceFragment(SimpleDataSaversPreferenceFragment fragment);

  void injectSimpleWifiBoostPreferenceFragment(SimpleWifiBoostPreferenceFragment fragment);

  void injectSettingsActivity(SettingsActivity settingsActivity);

  void injectWebViewFragment(WebViewFragment target);

  void injectMITMWarningActivity(MITMWarningActivity activity);

  void injectDaltaVelDialog(DaltaVelDialog target);

  void injectDoNotWarnListActivity(DoNotWarnListActivity activity);

  void injectSubscriptionsActivity(SubscriptionsActivity subscriptionsActivity);

  void injectUnsecuredWifiNetworkActivity(UnsecuredWifiNetworkActivity activity);

  void injectSimpleSafeWebPreferenceFragment(SimpleSafeWebPreferenceFragment preferenceFragment);

  void injectHelpActivity(HelpActivity helpActivity);

  void injectManageSpaceActivity(ManageSpaceActivity activity);

  void injectSendSupportRequestActivity(SendSupportRequestActivity sendSupportRequestActivity);

  void injectSimpleWelviZaActivity(SimpleWelviZaActivity activity);

  void injectWelviZaActivity(WelviZaActivity activity);

  void injectSavingsFragment(SavingsFragment fragment);

  void injectDebugActivity(DebugActivity activity);

  // Injecting through this method fills only the members declared on SimpleBaseActivity and its
  // supertypes. A subclass's own @Inject fields need a method that names the subclass.
  void injectSimpleBaseActivity(SimpleBaseActivity activity);

  void injectStatisticsFragment(StatisticsFragment fragment);

  void injectSimpleDataSaverActivity(SimpleDataSaverActivity activity);

  // Injects SettingsFragment from the daltavel package, not the SettingsActivity handled
  // further down.
  void injectSettingsFragment(SettingsFragment target);

  void injectValroVoIntentService(ValroVoIntentService service);

  void injectValroVoHeadsUpNotificationBroadcastReceiver(ValroVoHeadsUpNotificationBroadcastReceiver target);

  void injectNotificationHandlerActivity(NotificationHandlerActivity activity);

  void injectCaptivePortalHandlerActivity(CaptivePortalHandlerActivity activity);

  void injectSimpleValroVoActivity(SimpleValroVoActivity activity);

  void injectConnectionMonitorActivity(ConnectionMonitorActivity activity);

  void injectSimpleWifiBoostActivity(SimpleWifiBoostActivity activity);

  // HomePresenter is not an Android component, yet it is also injected by members. Whoever creates
  // it must call this method before it uses its dependencies.
  void injectHomePresenter(HomePresenter target);

  void injectValroVoSettings(ValroVoSettings settings);
}
