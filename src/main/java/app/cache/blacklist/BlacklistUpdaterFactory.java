package app.cache.blacklist;

import dagger.internal.Factory;

import datausage.store.BlacklistDao;
import app.preferences.PreferenceService;
import app.cache.files.ReaderOpener;

import javax.inject.Provider;

public final class BlacklistUpdaterFactory implements Factory<BlacklistUpdater> {
    public final Provider<ReaderOpener> configProvider;
    public final Provider<BlacklistDao> managerProvider;
    public final Provider<PreferenceService> settingsProvider;

    public BlacklistUpdaterFactory(Provider<ReaderOpener> configProvider, Provider<BlacklistDao> managerProvider, Provider<PreferenceService> settingsProvider) {
        this.configProvider = configProvider;
        this.managerProvider = managerProvider;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public BlacklistUpdater get() {
        ReaderOpener config = this.configProvider.get();
        BlacklistDao manager = this.managerProvider.get();
        // The settings are provided but not passed to the updater.
        this.settingsProvider.get();
        return new BlacklistUpdater(config, manager);
    }
}
