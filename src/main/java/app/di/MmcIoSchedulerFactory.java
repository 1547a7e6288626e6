package app.di;

import agent.console.MmcIntervals;
import agent.console.PostLogScheduler;
import app.preferences.Clock;
import app.preferences.PreferenceService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MmcIoSchedulerFactory implements Factory<PostLogScheduler> {
    public final AppModule module;
    public final Provider<Clock> clockProvider;
    public final Provider<MmcIntervals> mmcIntervalsProvider;
    public final Provider<PreferenceService> preferencesProvider;

    public MmcIoSchedulerFactory(AppModule melvinorBaseModule, Provider<Clock> clockProvider, Provider<MmcIntervals> mmcIntervalsProvider, Provider<PreferenceService> preferencesProvider) {
        this.module = melvinorBaseModule;
        this.clockProvider = clockProvider;
        this.mmcIntervalsProvider = mmcIntervalsProvider;
        this.preferencesProvider = preferencesProvider;
    }

    /**
     * Resolves the clock, intervals and preferences in that order before the null-module check. A
     * new scheduler is built on every call.
     */
    @Override
    public PostLogScheduler get() {
        AppModule melvinorBaseModule = this.module;
        Clock clock = this.clockProvider.get();
        MmcIntervals mmcIntervals = this.mmcIntervalsProvider.get();
        PreferenceService preferenceService = this.preferencesProvider.get();
        if (melvinorBaseModule == null) {
            throw null;
        }
        // The scheduler receives the same MmcIntervals binding that CacheEngineService gets, so
        // both follow one interval configuration.
        PostLogScheduler postLogScheduler = new PostLogScheduler(clock, mmcIntervals, preferenceService);
        AppModule.LOG.debug("provideMmcIoScheduler: {}", postLogScheduler);
        return Preconditions.checkNotNull(postLogScheduler, "Cannot return null from a non-@Nullable @Provides method");
    }
}
