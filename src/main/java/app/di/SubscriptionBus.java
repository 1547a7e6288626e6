package app.di;

import com.google.common.eventbus.EventBus;

import app.agent.ResponseListener;

/**
 * Adds or removes an object's subscribers when it starts or finishes.
 */
public class SubscriptionBus implements ResponseListener {
    /**
     * Guava's EventBus keeps the subscribers (methods annotated with its @Subscribe) by event type.
     */
    public final EventBus subscriptionRegistry;


    public SubscriptionBus() {
        subscriptionRegistry = new EventBus();
    }

    @Override
    public void onStart(Object subscribed) {
        subscriptionRegistry.register(subscribed);
    }

    /**
     * Throws IllegalArgumentException when the object was not registered.
     */
    @Override
    public void onDone(Object subscribed) {
        subscriptionRegistry.unregister(subscribed);
    }

    @Override
    public void onFailure(Object event) {
        subscriptionRegistry.post(event);
    }
}
