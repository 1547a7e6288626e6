/*
 * Provides AutoProtectionController by passing the current PreferenceService and PreferenceStore
 * straight into its constructor; each get() returns a new controller.
 */
package app.di;

import app.reminders.AutoProtectionController;
import app.agent.PreferenceStore;
import app.preferences.PreferenceService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ConnectionFactory implements Factory<AutoProtectionController> {
  public final Provider<PreferenceService> configProvider;

  public final Provider<PreferenceStore> statusProvider;

  public final AppModule module;

  public ConnectionFactory(AppModule module, Provider<PreferenceService> configProvider, Provider<PreferenceStore> statusProvider) {
    this.module = module;
    this.configProvider = configProvider;
    this.statusProvider = statusProvider;
  }

  @Override
  public AutoProtectionController get() {
    // Unlike most factories in this package, this one logs nothing, so creating the controller
    // leaves no debug trace.
    PreferenceService config = configProvider.get();
    PreferenceStore status = statusProvider.get();
    return Preconditions.checkNotNull(new AutoProtectionController(config, status),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
