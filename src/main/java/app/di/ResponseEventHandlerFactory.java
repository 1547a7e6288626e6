/*
 * Assembles a ServiceBundle from seven collaborators: an event notification registry, the
 * pending-notification tracker, notifier, tester and UID filter whose types the FenraNix factories
 * in this package provide, a ClientController and a ServiceDescriptor. get() resolves every
 * provider once, passes the results to the constructor by position, logs the bundle at debug level
 * and returns it. The constructor receives the resolved instances unchecked, so a provider that
 * returns null puts null into the bundle.
 */
package app.di;

import app.account.ServiceDescriptor;
import app.cache.manager.EventNotificationRegistry;
import app.cache.manager.ServiceBundle;
import fenranix.notify.FenraNixTester;
import fenranix.notify.PackageNotifier;
import fenranix.notify.PendingNotifications;
import fenranix.notify.UidFilterPolicy;

import com.velledex.cacheengine.manager.ClientController;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ResponseEventHandlerFactory implements Factory<ServiceBundle> {
    public final AppModule module;

    public final Provider<EventNotificationRegistry> requestStore;

    public final Provider<PendingNotifications> fenraNixTracker;

    public final Provider<PackageNotifier> fenraNixNotifier;

    public final Provider<FenraNixTester> fenraNixTester;

    public final Provider<UidFilterPolicy> fenraNixFilter;

    public final Provider<ClientController> clientController;

    public final Provider<ServiceDescriptor> eventSink;

    public ResponseEventHandlerFactory(AppModule module,
                                       Provider<EventNotificationRegistry> requestStore, Provider<PendingNotifications> fenraNixTracker,
                                       Provider<PackageNotifier> fenraNixNotifier,
                                       Provider<FenraNixTester> fenraNixTester,
                                       Provider<UidFilterPolicy> fenraNixFilter, Provider<ClientController> clientController,
                                       Provider<ServiceDescriptor> eventSink) {

        this.module = module;
        this.requestStore = requestStore;
        this.fenraNixTracker = fenraNixTracker;
        this.fenraNixNotifier = fenraNixNotifier;
        this.fenraNixTester = fenraNixTester;
        this.fenraNixFilter = fenraNixFilter;
        this.clientController = clientController;
        this.eventSink = eventSink;
    }

    @Override
    public ServiceBundle get() {
        EventNotificationRegistry requestStore = this.requestStore.get();
        PendingNotifications fenraNixTracker = this.fenraNixTracker.get();
        PackageNotifier fenraNixNotifier = this.fenraNixNotifier.get();
        FenraNixTester fenraNixTester = this.fenraNixTester.get();
        UidFilterPolicy fenraNixFilter = this.fenraNixFilter.get();
        ClientController clientController = this.clientController.get();
        ServiceDescriptor eventSink = this.eventSink.get();

        // The arguments follow the order of the fields and of the constructor's parameters; keep
        // the two aligned when adding a dependency.
        ServiceBundle responseEventHandler = new ServiceBundle(requestStore, fenraNixTracker, fenraNixNotifier, fenraNixTester, fenraNixFilter, clientController, eventSink);

        // toString() runs before the call, so the string is built even when debug logging is off,
        // unlike the factories that pass the object itself.
        AppModule.LOG.debug("provideResponseEventHandlerFactory: {}", responseEventHandler.toString());
        return Preconditions.checkNotNull(responseEventHandler,
            "Cannot return null from a non-@Nullable @Provides method");
    }
}
