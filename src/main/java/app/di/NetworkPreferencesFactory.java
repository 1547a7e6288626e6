/*
 * Provides the SurveyPrompter binding as a ReminderScheduler built from the module's context
 * field, a ServiceDescriptor and the PreferenceService. Unlike the other factories here that need
 * a Context, this one reads it from the module rather than from a provider.
 */
package app.di;

import app.account.ServiceDescriptor;
import app.lifecycle.ReminderScheduler;
import app.preferences.PreferenceService;
import app.preferences.SurveyPrompter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NetworkPreferencesFactory implements Factory<SurveyPrompter> {

    public final AppModule module;

    public final Provider<ServiceDescriptor> networkEventSink;

    public final Provider<PreferenceService> settings;

    public NetworkPreferencesFactory(AppModule module,
                                     Provider<ServiceDescriptor> networkEventSink, Provider<PreferenceService> settings) {

        this.module = module;
        this.networkEventSink = networkEventSink;
        this.settings = settings;
    }

    @Override
    public SurveyPrompter get() {
        ServiceDescriptor networkEventSink = this.networkEventSink.get();
        PreferenceService settings = this.settings.get();

        // module.context is read at call time, so the scheduler gets whatever the module holds
        // when get() runs.
        ReminderScheduler notificationScheduler = new ReminderScheduler(module.context, networkEventSink, settings);
        return Preconditions.checkNotNull(notificationScheduler,
            "Cannot return null from a non-@Nullable @Provides method");
    }
}
