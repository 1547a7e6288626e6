package com.valsaro.analytics.events.pojos.event.eventdata.analytics;

/**
 * Base of the exception events.
 */
public class ExceptionEvent extends AnalyticsEvent
{
}
