/*
 * Groups seven collaborators, including notifier, filter policy and client controller objects, so
 * they can be passed around as one value. Each field is a final reference set once by the
 * constructor and never replaced.
 */
package app.cache.manager;

import app.account.ServiceDescriptor;

import fenranix.notify.FenraNixTester;
import fenranix.notify.PackageNotifier;
import fenranix.notify.PendingNotifications;
import fenranix.notify.UidFilterPolicy;

import com.velledex.cacheengine.manager.ClientController;

public class ServiceBundle {


    public final EventNotificationRegistry session;

    public final PendingNotifications cacheStore;


    public final PackageNotifier eventSink;


    public final FenraNixTester loader;

    public final UidFilterPolicy policy;


    public final ClientController clientController;

    public final ServiceDescriptor logger;

    /**
     * Arguments are stored exactly as given, so a null argument stays null in the bundle.
     */
    public ServiceBundle(EventNotificationRegistry session,
                         PendingNotifications cacheStore,
                         PackageNotifier eventSink,
                         FenraNixTester loader,
                         UidFilterPolicy policy,
                         ClientController clientController,
                         ServiceDescriptor logger) {
        this.session = session;
        this.cacheStore = cacheStore;
        this.eventSink = eventSink;
        this.loader = loader;
        this.policy = policy;
        this.clientController = clientController;
        this.logger = logger;
    }
}
