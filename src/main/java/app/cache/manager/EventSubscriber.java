package app.cache.manager;

import com.google.common.eventbus.Subscribe;
import app.preferences.ConfigHolder;

/**
 * Base class for handling {@link ConfigHolder} events.
 */
public abstract class EventSubscriber {

    /**
     * Final so subclasses cannot bypass the subscription; they implement handleEvent instead.
     */
    @Subscribe
    public final void onEvent(ConfigHolder event) {
        handleEvent(event);

    }

    /**
     * Called by the event source on various events
     *
     * @param event data object for the state or change that triggered the event.
     */
    public abstract void handleEvent(ConfigHolder event);

}
