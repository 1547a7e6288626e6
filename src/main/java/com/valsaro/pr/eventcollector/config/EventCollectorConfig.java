package com.valsaro.pr.eventcollector.config;

import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the collected events go: the event mappings, and the default collector URL, which comes
 * from the environment (assets/environment.json, key API_ANALYTICS_EVENTS).
 */
public class EventCollectorConfig {

    public static final String ANALYTICS_END_POINT_KEY = "API_ANALYTICS_EVENTS";

    /** Set from the environment of the last config built. */
    public static String DEFAULT_ANALYTICS_END_POINT;

    private final List<EventMapping> eventMappings = new ArrayList<>();
    private boolean keepAlive = true;

    /** A config that sends every event type to the environment's collector. */
    public EventCollectorConfig(String environment) throws ASDKException {
        DEFAULT_ANALYTICS_END_POINT = EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(environment, ANALYTICS_END_POINT_KEY);
        eventMappings.add(new EventMapping("*", null));
    }

    public List<EventMapping> getEventMappings() {
        return eventMappings;
    }

    public String getUrlForEventType(String eventTypePattern) {
        for (EventMapping mapping : eventMappings) {
            if (mapping.getEventTypePattern().equals(eventTypePattern)) {
                return mapping.getUrl();
            }
        }
        return null;
    }

    public boolean getKeepAlive() {
        return keepAlive;
    }
}
