package app.di;

import agent.console.ConfiguredMmcIntervals;
import agent.console.MmcIntervals;
import app.preferences.PreferenceService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MmcIoIntervalsFactory implements Factory<MmcIntervals> {
    public final AppModule module;
    public final Provider<PreferenceService> preferences;

    public MmcIoIntervalsFactory(AppModule melvinorBaseModule, Provider<PreferenceService> preferences) {
        this.module = melvinorBaseModule;
        this.preferences = preferences;
    }

    /**
     * Builds the intervals from two fixed constants and the preference service. The constants are
     * passed as they stand and are not read from configuration.
     */
    @Override
    public MmcIntervals get() {
        AppModule melvinorBaseModule = this.module;
        PreferenceService preferenceService = this.preferences.get();
        // A null module is rejected with a NullPointerException only after the preference service
        // has already been resolved.
        if (melvinorBaseModule == null) {
            throw null;
        }
        ConfiguredMmcIntervals configuredMmcIntervals = new ConfiguredMmcIntervals(30000L, preferenceService, 300000L);
        AppModule.LOG.debug("provideMmcIoIntervals: {}", configuredMmcIntervals);
        return (MmcIntervals) Preconditions.checkNotNull(configuredMmcIntervals, "Cannot return null from a non-@Nullable @Provides method");
    }
}
