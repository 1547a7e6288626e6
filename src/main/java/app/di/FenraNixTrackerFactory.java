/*
 * Provides PendingNotifications as a PendingNotificationStore built on the PreferenceService that
 * its provider returns. Each get() creates a new store and logs it at debug level.
 */
package app.di;

import fenranix.notify.PendingNotificationStore;
import fenranix.notify.PendingNotifications;
import app.preferences.PreferenceService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class FenraNixTrackerFactory implements Factory<PendingNotifications> {
    public final AppModule module;

    public final Provider<PreferenceService> settings;

    public FenraNixTrackerFactory(AppModule module,
                                        Provider<PreferenceService> settings) {
        this.module = module;
        this.settings = settings;
    }

    /**
     * Tracks the blocked traffic notifications
     */
    @Override
    public PendingNotifications get() {
        // The preference service is resolved per call and handed to the new store; this factory
        // keeps no reference to either object.
        PreferenceService preferences = settings.get();
        PendingNotifications fenraNixNotificationTracker = new PendingNotificationStore(preferences);
        AppModule.LOG.debug("provideFenraNixNotificationTracker: {}", fenraNixNotificationTracker);
        return Preconditions.checkNotNull(fenraNixNotificationTracker,
            "Cannot return null from a non-@Nullable @Provides method");
    }
}
