package com.valsaro.analytics.events.pojos.event.eventdata.analytics;

import com.google.gson.annotations.Expose;

/**
 * One name/value pair attached to an event.
 */
public class EventParameter
{
    @Expose
    private String name;

    @Expose
    private String value;

    public EventParameter withName( String name )
    {
        this.name = name;
        return this;
    }

    public EventParameter withValue( String value )
    {
        this.value = value;
        return this;
    }
}
