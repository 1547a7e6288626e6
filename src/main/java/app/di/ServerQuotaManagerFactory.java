/*
 * Provides the QuotaTracker binding as a ServerQuotaTracker over the server quotas from
 * Repositories and the PreferenceService.
 */
package app.di;

import app.agent.QuotaTracker;
import app.agent.ServerQuotaTracker;
import app.client.Repositories;
import app.preferences.PreferenceService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServerQuotaManagerFactory implements Factory<QuotaTracker> {
  public final AppModule module;
  public final Provider<Repositories> cacheUsageProvider;
  public final Provider<PreferenceService> serverConfigProvider;

  public ServerQuotaManagerFactory(AppModule module, Provider<Repositories> cacheUsageProvider, Provider<PreferenceService> serverConfigProvider) {
    this.module = module;
    this.cacheUsageProvider = cacheUsageProvider;
    this.serverConfigProvider = serverConfigProvider;
  }

  @Override
  public QuotaTracker get() {
    Repositories repositories = cacheUsageProvider.get();
    PreferenceService preferenceService = serverConfigProvider.get();
    // Only the result of getServerQuotas() reaches the tracker; the Repositories object itself is
    // not passed on.
    ServerQuotaTracker quotaTracker = new ServerQuotaTracker(repositories.getServerQuotas(), preferenceService);
    // The tracker is handed to SLF4J as an argument, so its toString() runs only when debug output
    // is enabled, unlike the factories here that call toString() themselves.
    AppModule.logger.debug("provideServerQuotaManager: {}", quotaTracker);
    return Preconditions.checkNotNull(quotaTracker, "Cannot return null from a non-@Nullable @Provides method");
  }
}
