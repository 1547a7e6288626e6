package com.valsaro.myaccount.events.pojos.collector.event.eventdata;

/**
 * Base of every client-side event payload.
 */
public class BaseEventData
{
}
