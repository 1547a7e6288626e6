/*
 * Provides the CacheStore binding as a CacheExecutor built from a ReaderOpener and the table of a
 * DatabaseAccessor.
 */
package app.di;

import app.agent.CacheStore;
import app.agent.CacheExecutor;
import app.client.DatabaseAccessor;
import app.cache.files.ReaderOpener;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CacheUsageManagerFactory implements Factory<CacheStore> {
  public final AppModule module;

  public final Provider<ReaderOpener> settingsProvider;

  public final Provider<DatabaseAccessor> engineProvider;

  public CacheUsageManagerFactory(AppModule module, Provider<ReaderOpener> settingsProvider,
      Provider<DatabaseAccessor> engineProvider) {
    this.module = module;
    this.settingsProvider = settingsProvider;
    this.engineProvider = engineProvider;
  }

  @Override
  public CacheStore get() {
    // Both providers are resolved before construction, so a failure in either one surfaces here
    // before any CacheExecutor exists.
    ReaderOpener readerOpener = settingsProvider.get();
    DatabaseAccessor accessor = engineProvider.get();
    // Only the accessor's table reaches CacheExecutor; the accessor itself is not kept.
    // Each get() builds a new manager.
    return Preconditions.checkNotNull(new CacheExecutor(readerOpener, accessor.getTable()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
