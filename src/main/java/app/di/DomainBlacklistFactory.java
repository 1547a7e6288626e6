/*
 * Builds the DomainBlacklist that serves as the BlacklistDao. It takes the schema table from a
 * SchemaAccessorApi, such as the one DomainBlacklistDataSourceFactory produces, and pairs it with
 * the PreferenceService.
 */
package app.di;

import com.velledex.cache.domainblacklist.DomainBlacklist;

import datausage.store.BlacklistDao;
import app.client.SchemaAccessorApi;
import app.preferences.PreferenceService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class DomainBlacklistFactory implements Factory<BlacklistDao> {
  public final AppModule module;

  public final Provider<SchemaAccessorApi> dataSourceProvider;

  public final Provider<PreferenceService> sessionProvider;

  public DomainBlacklistFactory(AppModule module,
      Provider<SchemaAccessorApi> dataSourceProvider,
      Provider<PreferenceService> sessionProvider) {
    this.module = module;
    this.dataSourceProvider = dataSourceProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public BlacklistDao get() {
    // The data source is fetched first because the blacklist is built over its schema table; a
    // null source would throw NullPointerException at getSchemaTable().
    SchemaAccessorApi blacklistSource = dataSourceProvider.get();
    PreferenceService sharedPrefs = sessionProvider.get();
    DomainBlacklist blacklist = new DomainBlacklist(blacklistSource.getSchemaTable(), sharedPrefs);
    AppModule.LOGGER.debug("provideDomainBlacklist: {}", blacklist.toString());
    return Preconditions.checkNotNull(blacklist, "Cannot return null from a non-@Nullable @Provides method");
  }
}
