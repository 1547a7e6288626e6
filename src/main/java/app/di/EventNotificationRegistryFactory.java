/*
 * A Dagger factory that builds an EventNotificationRegistry by passing a PreferenceService from
 * its provider to AppModule.provideEventNotificationRegistry. The provider is resolved again on
 * every get(), and Dagger's non-null check rejects a null result from the module.
 */
package app.di;

import app.cache.manager.EventNotificationRegistry;
import app.preferences.PreferenceService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class EventNotificationRegistryFactory implements Factory<EventNotificationRegistry> {
    public final AppModule module;
    public final Provider<PreferenceService> preferenceServiceProvider;

    public EventNotificationRegistryFactory(AppModule module, Provider<PreferenceService> preferenceServiceProvider) {
        this.module = module;
        this.preferenceServiceProvider = preferenceServiceProvider;
    }

    @Override
    public EventNotificationRegistry get() {
        return Preconditions.checkNotNull(this.module.provideEventNotificationRegistry(this.preferenceServiceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
