package com.valsaro.myaccount.events.pojos.collector.event.eventdata;

/**
 * Payload of a server-side event, as the collector hands it back.
 */
public class VanillaEventData extends BaseEventData
{
}
