package app.cache.manager;

import com.google.common.eventbus.Subscribe;
import app.preferences.ConfigEntry;
import app.preferences.StringUtils;

/**
 * Base class for handling preference change events for a single key.
 */
public abstract class NamedEventHandler {
    /**
     * Key this handler listens for; matching is delegated to StringUtils.matches.
     */
    public final String eventName;

    public NamedEventHandler(String key) {
        eventName = key;
    }

    /**
     * Final so every subclass gets the same key filter; only matching events reach
     * handleMatchedEvent.
     */
    @Subscribe
    public final void onEvent(ConfigEntry event) {
        String key = event.key;
        if (StringUtils.matches(eventName, key)) {
            handleMatchedEvent(event);
        }

    }

    /**
     * Override to consume {@link ConfigEntry} on key match.
     *
     * @param event the triggered event.
     */
    public abstract void handleMatchedEvent(ConfigEntry event);

}
