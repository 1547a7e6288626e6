package app.di;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import app.agent.ResponseListener;

/**
 * Adds or removes an object's subscribers when it starts or finishes.
 */
public class SubscriptionBus implements ResponseListener {
    public final f.c.b.e.d_2 subscriptionRegistry;


    public SubscriptionBus() {
        subscriptionRegistry = new f.c.b.e.d_2();
    }

    @Override
    public void onStart(Object subscribed) {
        // The lookup runs before the lock is taken; only the map change is guarded.
        f.c.b.c.m1 found = ((f.c.b.e.b) subscriptionRegistry.c).a(subscribed);
        // Writes are exclusive, so the set is added as one step.
        subscriptionRegistry.b.writeLock().lock();
        try {
            subscriptionRegistry.a_4.putAll(found);
        } finally {
            subscriptionRegistry.b.writeLock().unlock();
        }
    }

    @Override
    public void onDone(Object subscribed) {
        // The lock is taken once per event type, not across the whole removal.
        for (Map.Entry entry : ((f.c.b.e.b) subscriptionRegistry.c).a(subscribed).asMap().entrySet()) {
            Class eventType = (Class) entry.getKey();
            Collection eventSubscribers = (Collection) entry.getValue();
            subscriptionRegistry.b.writeLock().lock();
            try {
                Set<f.c.b.e.e_2> registered = subscriptionRegistry.a_4.get(eventType);
                // Removal is all or nothing for each type: if any subscriber is absent, nothing is
                // removed for that type.
                if (!registered.containsAll(eventSubscribers)) {
                    throw new IllegalArgumentException("missing event subscriber for an annotated method. Is "
                            + subscribed + " registered?");
                }
                registered.removeAll(eventSubscribers);
            } finally {
                subscriptionRegistry.b.writeLock().unlock();
            }
        }
    }

    @Override
    public void onFailure(Object o) {
        subscriptionRegistry.b(o);
    }
}
