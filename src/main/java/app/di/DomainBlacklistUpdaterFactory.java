/*
 * Exposes the injected BlacklistUpdater under the SyncCallback type, logging it on the way without
 * building anything new.
 */
package app.di;

import datausage.store.SyncCallback;
import app.cache.blacklist.BlacklistUpdater;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class DomainBlacklistUpdaterFactory implements Factory<SyncCallback> {
  public final AppModule module;

  public final Provider<BlacklistUpdater> updaterProvider;

  public DomainBlacklistUpdaterFactory(AppModule module,
      Provider<BlacklistUpdater> updaterProvider) {
    this.module = module;
    this.updaterProvider = updaterProvider;
  }

  @Override
  public SyncCallback get() {
    BlacklistUpdater worker = updaterProvider.get();
    // A null updater would throw NullPointerException from toString() here, before the non-null
    // check below is reached.
    AppModule.LOGGER.debug("provideDomainBlacklistUpdater: {}", worker.toString());
    return Preconditions.checkNotNull(worker, "Cannot return null from a non-@Nullable @Provides method");
  }
}
