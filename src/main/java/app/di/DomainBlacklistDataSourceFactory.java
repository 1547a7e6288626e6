/*
 * Supplies the data source for the domain blacklist. Each get() opens a DatabaseHelperHolder over
 * a new DomainBlacklistDatabase for the current context and ServiceDescriptor, wraps it in a
 * SchemaAccessor and returns it through the SchemaAccessorApi type.
 */
package app.di;

import android.content.Context;

import app.account.ServiceDescriptor;
import app.cache.sqlstore.DomainBlacklistDatabase;
import app.client.SchemaAccessor;
import app.client.SchemaAccessorApi;
import app.client.DatabaseHelperHolder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class DomainBlacklistDataSourceFactory implements Factory<SchemaAccessorApi> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public final Provider<ServiceDescriptor> settingsProvider;

  public DomainBlacklistDataSourceFactory(AppModule module, Provider<Context> contextProvider,
      Provider<ServiceDescriptor> settingsProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public SchemaAccessorApi get() {
    Context context = contextProvider.get();
    ServiceDescriptor service = settingsProvider.get();
    // A new holder and schema object are made on every call; nothing is shared between calls
    // unless the component scopes this binding.
    DatabaseHelperHolder database = new DatabaseHelperHolder(context, new DomainBlacklistDatabase(), service);
    SchemaAccessor dataSource = new SchemaAccessor(database);
    AppModule.LOGGER.debug("provideDomainBlacklistDataSourceFactory: {}", dataSource.toString());
    // The check keeps Dagger's non-null contract; a freshly constructed accessor always passes it.
    return Preconditions.checkNotNull(dataSource, "Cannot return null from a non-@Nullable @Provides method");
  }
}
