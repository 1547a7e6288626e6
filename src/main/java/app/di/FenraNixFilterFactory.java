/*
 * Provides the UidFilterPolicy binding by building a new UidFilter on each get() and logging it at
 * debug level through the static AppModule.LOG, so no module state is read.
 */
package app.di;

import fenranix.notify.UidFilter;
import fenranix.notify.UidFilterPolicy;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FenraNixFilterFactory implements Factory<UidFilterPolicy> {
    public final AppModule module;

    public FenraNixFilterFactory(AppModule module) {
        this.module = module;
    }

    /**
     * Filter for blocked traffic notifications.
     */
    @Override
    public UidFilterPolicy get() {
        UidFilterPolicy fenraNixNotificationFilter = new UidFilter();
        AppModule.LOG.debug("provideFenraNixNotificationFilterAPI: {}", fenraNixNotificationFilter);
        // The instance is logged before the null check.
        return Preconditions.checkNotNull(fenraNixNotificationFilter,
            "Cannot return null from a non-@Nullable @Provides method");
    }
}
