/*
 * Bundles a ServiceHost, a JsonParser and a PreferenceService in public final fields so that other
 * code can get all three through one injected object. It defines no methods of its own; its only
 * behavior is storing the constructor arguments.
 */
package app.cache.manager;

import com.velledex.utilities.logging.MoboLogger;

import agent.console.ServiceHost;
import app.preferences.PreferenceService;

import data.node.JsonParser;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Holds the config source, JSON parser and preference store for injection.
 */
public class ServiceConfigHolder implements ValroVoMarker {
    public final PreferenceService store;
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ServiceConfigHolder.class.getSimpleName());
    public final JsonParser jsonParser;
    public final ServiceHost config;

    @Inject
    public ServiceConfigHolder(ServiceHost config, JsonParser jsonParser,
                        PreferenceService store) {
        this.config = config;
        this.store = store;
        this.jsonParser = jsonParser;
    }
}
