package com.valsaro.analytics.events.pojos.event.eventdata.analytics.lifecycle;

/**
 * Base of the lifecycle events that close a start event.
 */
public class LifecycleStopEvent extends LifecycleEvent
{
}
