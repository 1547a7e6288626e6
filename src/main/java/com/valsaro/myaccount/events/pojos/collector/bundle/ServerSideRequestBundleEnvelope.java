/*
 * Server-side bundle: the shared envelope header plus an envelope identifier and a list of
 * ServerSideEvent objects, each set directly or through chained with* calls.
 */
package com.valsaro.myaccount.events.pojos.collector.bundle;

import com.valsaro.myaccount.events.pojos.collector.event.ServerSideEvent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerSideRequestBundleEnvelope extends RequestBundleEnvelope
{

    /**
     * Written under the key envelope_id. ServerSideEvent has a field with the same key, but
     * nothing here copies this value into the events.
     */
    @Expose
    @SerializedName(value = "envelope_id")
    private String envelopeId;
    @Expose
    private List<ServerSideEvent> events = null;

    public ServerSideRequestBundleEnvelope()
    {
    }

    public String getEnvelopeId()
    {
        return envelopeId;
    }

    public List<ServerSideEvent> getEvents()
    {
        return events;
    }

    public void setEnvelopeId(String envelopeId)
    {
        this.envelopeId = envelopeId;
    }

    public void setEvents(List<ServerSideEvent> events)
    {
        this.events = events;
    }

    public ServerSideRequestBundleEnvelope withEnvelopeId(String envelopeId)
    {
        this.envelopeId = envelopeId;
        return this;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in this envelope.
     */
    public ServerSideRequestBundleEnvelope withEvents(List<ServerSideEvent> events)
    {
        this.events = events;
        return this;
    }

}
