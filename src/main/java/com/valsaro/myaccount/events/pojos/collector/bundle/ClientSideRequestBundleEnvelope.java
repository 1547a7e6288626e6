/*
 * Carries a batch of client-side events along with the envelope header fields inherited from
 * RequestBundleEnvelope.
 */
package com.valsaro.myaccount.events.pojos.collector.bundle;

import com.valsaro.myaccount.events.pojos.collector.event.ClientSideEvent;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ClientSideRequestBundleEnvelope extends RequestBundleEnvelope
{

    /**
     * Starts as null. The caller's list is stored by reference rather than copied, so later
     * changes to that list show up here.
     */
    @Expose
    private List<ClientSideEvent> events = null;

    public ClientSideRequestBundleEnvelope()
    {
    }

    public List<ClientSideEvent> getEvents()
    {
        return events;
    }

    public void setEvents(List<ClientSideEvent> events)
    {
        this.events = events;
    }

    public ClientSideRequestBundleEnvelope withEvents(List<ClientSideEvent> events)
    {
        this.events = events;
        return this;
    }

}
