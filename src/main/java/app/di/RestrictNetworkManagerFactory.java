/*
 * Builds an AppRestrictionFilter from the global config instance, a network policy, the app's
 * package name and the preference service. get() then registers a ConfigDispatchHandler and a
 * RestrictNetworkListener, each holding the module and that filter, on the ResponseListener, and
 * finally returns the filter. Every call creates one filter and two new handler objects.
 */
package app.di;

import android.content.Context;

import app.agent.ResponseListener;
import app.cache.handler.AppIdResolver;
import app.cache.handler.AppRestrictionFilter;
import app.preferences.PreferenceService;

import com.velledex.common.config.MoboConfigInstance;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RestrictNetworkManagerFactory implements Factory<AppRestrictionFilter> {
    public final AppModule module;

    public final Provider<Context> context;

    public final Provider<PreferenceService> settings;

    public final Provider<AppIdResolver> networkPolicy;

    public final Provider<ResponseListener> eventBus;

    public RestrictNetworkManagerFactory(AppModule module,
                                         Provider<Context> context, Provider<PreferenceService> settings,
                                         Provider<AppIdResolver> networkPolicy, Provider<ResponseListener> eventBus) {

        this.module = module;
        this.context = context;
        this.settings = settings;
        this.networkPolicy = networkPolicy;
        this.eventBus = eventBus;
    }

    /**
     * Creates the restrict network filter and registers its two handlers on the event bus.
     */
    @Override
    public AppRestrictionFilter get() {
        Context context = this.context.get();
        PreferenceService preferences = settings.get();
        AppIdResolver networkPolicy = this.networkPolicy.get();
        ResponseListener eventBus = this.eventBus.get();

        // The package name comes from the application context, so the filter sees the
        // application's package whichever Context the provider returned; the config is whatever
        // MoboConfigInstance.get() holds at this moment.
        AppRestrictionFilter restrictNetworkFilter = new AppRestrictionFilter(MoboConfigInstance.get(), networkPolicy, context
            .getApplicationContext().getPackageName(), preferences);

        AppModule.LOG.debug("provideRestrictNetworkManager: {}", restrictNetworkFilter);

        // Both handlers get the same filter instance, so events they handle act on the filter that
        // this call returns.
        ConfigDispatchHandler configInitializer = new ConfigDispatchHandler(module, restrictNetworkFilter);
        // Registration happens before the return, so both handlers are already on the listener
        // when a caller first uses the filter.
        eventBus.onStart(configInitializer);

        RestrictNetworkListener prefListener = new RestrictNetworkListener(module, restrictNetworkFilter);
        eventBus.onStart(prefListener);

        return Preconditions.checkNotNull(restrictNetworkFilter,
            "Cannot return null from a non-@Nullable @Provides method");
    }
}
