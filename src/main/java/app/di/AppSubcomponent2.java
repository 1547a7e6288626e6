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
}
