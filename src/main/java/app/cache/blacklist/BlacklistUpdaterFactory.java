/*
 * Dagger factory that builds a BlacklistUpdater from the provided ReaderOpener and BlacklistDao.
 */
package app.cache.blacklist;

import dagger.internal.Factory;

import datausage.store.BlacklistDao;
import app.preferences.PreferenceService;
import app.cache.files.ReaderOpener;

import javax.inject.Provider;

public final class BlacklistUpdaterFactory implements Factory<BlacklistUpdater> {
    public final Provider<ReaderOpener> readerOpenerProvider;
    public final Provider<BlacklistDao> blacklistDaoProvider;
    public final Provider<PreferenceService> preferenceServiceProvider;

    public BlacklistUpdaterFactory(Provider<ReaderOpener> readerOpenerProvider, Provider<BlacklistDao> blacklistDaoProvider, Provider<PreferenceService> preferenceServiceProvider) {
        this.readerOpenerProvider = readerOpenerProvider;
        this.blacklistDaoProvider = blacklistDaoProvider;
        this.preferenceServiceProvider = preferenceServiceProvider;
    }

    @Override
    public BlacklistUpdater get() {
        ReaderOpener config = this.readerOpenerProvider.get();
        BlacklistDao manager = this.blacklistDaoProvider.get();
        // The settings are provided but not passed to the updater.
        this.preferenceServiceProvider.get();
        // Each get call builds a new updater, and with it a new executor thread and
        // DownloadDirectory.
        return new BlacklistUpdater(config, manager);
    }
}
