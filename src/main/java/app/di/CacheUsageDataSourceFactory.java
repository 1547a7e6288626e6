/*
 * Provides the DatabaseAccessor binding. It builds a DatabaseHelperHolder from the context, a new
 * CacheUsageDatabase and the ServiceDescriptor, then wraps the holder in DatabaseAccessorImpl.
 */
package app.di;

import android.content.Context;

import app.account.ServiceDescriptor;
import app.client.DatabaseAccessor;
import app.client.DatabaseAccessorImpl;
import app.client.DatabaseHelperHolder;
import app.cache.sqlstore.CacheUsageDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CacheUsageDataSourceFactory implements Factory<DatabaseAccessor> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public final Provider<ServiceDescriptor> storeProvider;

  public CacheUsageDataSourceFactory(AppModule module, Provider<Context> contextProvider, Provider<ServiceDescriptor> storeProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public DatabaseAccessor get() {
    // Both providers are queried on each get(), and a new CacheUsageDatabase and holder are
    // created per call, so two calls never share a helper holder.
    Context context = contextProvider.get();
    ServiceDescriptor descriptor = storeProvider.get();
    DatabaseHelperHolder helperHolder = new DatabaseHelperHolder(context, new CacheUsageDatabase(), descriptor);
    DatabaseAccessorImpl accessor = new DatabaseAccessorImpl(helperHolder);
    // Callers receive the DatabaseAccessor interface type; the DatabaseAccessorImpl type stays
    // inside this factory.
    AppModule.logger.debug("provideCacheUsageDataSourceFactory: {}", accessor.toString());
    return Preconditions.checkNotNull(accessor,
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
