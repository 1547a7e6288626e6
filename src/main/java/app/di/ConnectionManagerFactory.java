/*
 * Builds a new SurveyManager on each get call from four injected dependencies: a preference
 * service, a survey scheduler, a storage service and a report file provider. Each provider is
 * resolved in turn and the results go straight into the constructor, with only the finished
 * manager null-checked.
 */
package app.di;

import app.agent.ReportFileProvider;
import app.preferences.PreferenceService;
import app.preferences.SurveyManager;
import app.preferences.SurveyScheduler;
import app.entity.StorageService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ConnectionManagerFactory implements Factory {
  public final AppModule module;

  public final javax.inject.Provider<PreferenceService> prefsProvider;

  public final javax.inject.Provider<SurveyScheduler> settingsProvider;

  public final javax.inject.Provider<StorageService> storeProvider;

  public final javax.inject.Provider<ReportFileProvider> networkProvider;

  public ConnectionManagerFactory(
      AppModule module,
      javax.inject.Provider<PreferenceService> prefsProvider,
      javax.inject.Provider<SurveyScheduler> settingsProvider,
      javax.inject.Provider<StorageService> storeProvider,
      javax.inject.Provider<ReportFileProvider> networkProvider) {
    this.module = module;
    this.prefsProvider = prefsProvider;
    this.settingsProvider = settingsProvider;
    this.storeProvider = storeProvider;
    this.networkProvider = networkProvider;
  }

  @Override
  public Object get() {
    // Providers are resolved in constructor-argument order, so any provider that creates its
    // object lazily does so in this order.
    PreferenceService prefs = prefsProvider.get();
    SurveyScheduler settings = settingsProvider.get();
    StorageService store = storeProvider.get();
    ReportFileProvider network = networkProvider.get();
    // The argument order must match SurveyManager's constructor: preference service, scheduler,
    // storage, report provider.
    return Preconditions.checkNotNull(new SurveyManager(prefs, settings, store, network),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
