package app.di;

import app.lifecycle.SurveyReminderScheduler;
import app.account.ServiceDescriptor;
import app.preferences.PreferenceService;
import app.preferences.SurveyScheduler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PreferenceStoreFactory implements Factory<SurveyScheduler> {
    public final AppModule module;
    public final Provider<ServiceDescriptor> serviceDescriptorProvider;
    public final Provider<PreferenceService> preferencesProvider;

    public PreferenceStoreFactory(AppModule melvinorBaseModule, Provider<ServiceDescriptor> serviceDescriptorProvider, Provider<PreferenceService> preferencesProvider) {
        this.module = melvinorBaseModule;
        this.serviceDescriptorProvider = serviceDescriptorProvider;
        this.preferencesProvider = preferencesProvider;
    }

    /**
     * Builds a SurveyReminderScheduler from the module's context, the service descriptor and
     * preferences. Both providers are resolved even when the module is null and the call then
     * throws.
     */
    @Override
    public SurveyScheduler get() {
        AppModule melvinorBaseModule = this.module;
        ServiceDescriptor serviceDescriptor = this.serviceDescriptorProvider.get();
        PreferenceService preferenceService = this.preferencesProvider.get();
        if (melvinorBaseModule != null) {
            return (SurveyScheduler) Preconditions.checkNotNull(new SurveyReminderScheduler(melvinorBaseModule.context, serviceDescriptor, preferenceService), "Cannot return null from a non-@Nullable @Provides method");
        }
        throw null;
    }
}
