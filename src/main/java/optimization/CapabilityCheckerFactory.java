/*
 * Dagger factory that builds a new CapabilityChecker on every get call. It pulls the preference
 * service, app id resolver and quota tracker from their providers at that moment and returns the
 * checker typed as Object.
 */
package optimization;

import dagger.internal.Factory;

import app.agent.QuotaTracker;
import app.cache.handler.AppIdResolver;
import app.preferences.PreferenceService;

import javax.inject.Provider;

public final class CapabilityCheckerFactory implements Factory {
    public final Provider<PreferenceService> preferencesProvider;
    public final Provider<AppIdResolver> uidResolverProvider;
    public final Provider<QuotaTracker> quotaProvider;

    public CapabilityCheckerFactory(Provider<PreferenceService> preferencesProvider, Provider<AppIdResolver> uidResolverProvider, Provider<QuotaTracker> quotaProvider) {
        this.preferencesProvider = preferencesProvider;
        this.uidResolverProvider = uidResolverProvider;
        this.quotaProvider = quotaProvider;
    }

    /**
     * Nothing is cached, so a roaming flag or config set on one returned instance is not seen by
     * another.
     */
    @Override
    public Object get() {
        return new CapabilityChecker(preferencesProvider.get(), uidResolverProvider.get(), quotaProvider.get());
    }
}
