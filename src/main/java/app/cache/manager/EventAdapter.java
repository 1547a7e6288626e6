package app.cache.manager;

import com.google.common.eventbus.Subscribe;
import app.preferences.BooleanFlag;

/**
 * Base class for handling BooleanFlag events.
 */
public abstract class EventAdapter {

    /**
     * Final so subclasses cannot bypass the subscription; they implement handleEvent instead.
     */
    @Subscribe
    public final void onEvent(BooleanFlag event) {
        handleEvent(event);

    }

    /**
     * Called by the event source on various events
     *
     * @param event data object for the state or change that triggered the event.
     */
    public abstract void handleEvent(BooleanFlag event);

}
