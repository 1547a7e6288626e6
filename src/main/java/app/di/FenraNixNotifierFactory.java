/*
 * Provides the PackageNotifier binding: each get() resolves a Context from its provider, wraps it
 * in a new NotificationSender, logs the notifier at debug level and returns it.
 */
package app.di;

import android.content.Context;

import datausage.notify.NotificationSender;
import fenranix.notify.PackageNotifier;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class FenraNixNotifierFactory implements Factory<PackageNotifier> {
    public final AppModule module;

    public final Provider<Context> context;

    public FenraNixNotifierFactory(AppModule module, Provider<Context> context) {

        this.module = module;
        this.context = context;
    }

    /**
     * Creates a blocked traffic notifier
     */
    @Override
    public PackageNotifier get() {
        // The Context is resolved on every call, so each notifier receives whatever Context the
        // provider returns at that time.
        Context context = this.context.get();
        PackageNotifier fenraNixNotifer = new NotificationSender(context);
        AppModule.LOG.debug("provideFenraNixNotifer: {}", fenraNixNotifer);
        return Preconditions.checkNotNull(fenraNixNotifer,
            "Cannot return null from a non-@Nullable @Provides method");
    }
}
