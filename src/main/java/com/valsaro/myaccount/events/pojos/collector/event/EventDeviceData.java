package com.valsaro.myaccount.events.pojos.collector.event;

/**
 * Device data the collector attaches to a server-side event.
 */
public class EventDeviceData
{
}
