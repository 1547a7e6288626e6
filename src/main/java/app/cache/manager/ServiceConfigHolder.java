package app.cache.manager;

import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;

import data.node.JsonParser2;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Holds the config source, session tracker and preference store for injection.
 */
public class ServiceConfigHolder implements ValroVoMarker {
    public final PreferenceService store;
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ServiceConfigHolder.class.getSimpleName());
    public final JsonParser2 sessionTracker;
    public final ConfigSource config;

    /**
     * Built by dependency injection; all three dependencies are kept as given.
     */
    @Inject
    public ServiceConfigHolder(ConfigSource provider, JsonParser2 sessionTracker,
                        PreferenceService store) {
        this.config = provider;
        this.store = store;
        this.sessionTracker = sessionTracker;
    }
}
