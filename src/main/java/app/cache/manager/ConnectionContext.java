package app.cache.manager;

import com.google.common.eventbus.Subscribe;
import app.preferences.BooleanFlag;

/**
 * Base class for handling {@link BooleanFlag} events.
 */
public abstract class ConnectionContext {

    /**
     * Final so subclasses cannot bypass the subscription; they implement handleEvent instead.
     */
    @Subscribe
    public final void onEvent(BooleanFlag event) {
        handleEvent(event);
    }

    public abstract void handleEvent(BooleanFlag flag);
}
