package com.valsaro.pr.eventcollector.config;

/**
 * Event types matching a pattern ("*" is the wildcard) and the collector URL they go to (null: the
 * default one).
 */
public class EventMapping {

    private final String eventTypePattern;
    private final String url;

    public EventMapping(String eventTypePattern, String url) {
        this.eventTypePattern = eventTypePattern;
        this.url = url;
    }

    public String getEventTypePattern() {
        return eventTypePattern;
    }

    public String getUrl() {
        return url;
    }
}
