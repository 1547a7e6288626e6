/*
 * The server-side form of an event. It adds to RequestEvent the identifiers and timestamps that
 * tie an event to its envelope and its receipt: device surrogate, envelope id and time, event id,
 * received time and schema version. It also holds a VanillaEventData payload and an
 * EventDeviceData block. Fields are set one by one, and nothing here derives one from another.
 */
package com.valsaro.myaccount.events.pojos.collector.event;

import com.valsaro.myaccount.events.pojos.collector.event.eventdata.VanillaEventData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ServerSideEvent extends RequestEvent
{

    @Expose
    @SerializedName(value = "device_surrogate")
    private String deviceSurrogate;
    /**
     * Kept apart from ServerSideRequestBundleEnvelope's envelope_id, and nothing in this class
     * links the two.
     */
    @Expose
    @SerializedName(value = "envelope_id")
    private String envelopeId;
    /**
     * Three Date fields share the Gson date format: envelopeTimestamp, receivedTimestamp and the
     * inherited timestamp. None of them is filled automatically here.
     */
    @Expose
    @SerializedName(value = "envelope_timestamp")
    private Date envelopeTimestamp;
    /**
     * Typed as VanillaEventData, unlike ClientSideEvent's BaseEventData. Each class declares its
     * own field rather than inheriting one, so the two event kinds hold different payload types
     * under the same event_data key.
     */
    @Expose
    @SerializedName(value = "event_data")
    private VanillaEventData eventData;
    @Expose
    @SerializedName(value = "event_device_data")
    private EventDeviceData eventDeviceData;
    /**
     * No uniqueness or format check is made on this identifier.
     */
    @Expose
    @SerializedName(value = "event_id")
    private String eventId;
    @Expose
    @SerializedName(value = "received_timestamp")
    private Date receivedTimestamp;
    /**
     * A plain string. No versions are compared or parsed here.
     */
    @Expose
    @SerializedName(value = "schema_version")
    private String schemaVersion;

    public ServerSideEvent()
    {
    }

    public String getDeviceSurrogate()
    {
        return deviceSurrogate;
    }

    public String getEnvelopeId()
    {
        return envelopeId;
    }

    public Date getEnvelopeTimestamp()
    {
        return envelopeTimestamp;
    }

    public VanillaEventData getEventData()
    {
        return eventData;
    }

    public EventDeviceData getEventDeviceData()
    {
        return eventDeviceData;
    }

    public String getEventId()
    {
        return eventId;
    }

    public Date getReceivedTimestamp()
    {
        return receivedTimestamp;
    }

    public String getSchemaVersion()
    {
        return schemaVersion;
    }

    public void setDeviceSurrogate(String deviceSurrogate)
    {
        this.deviceSurrogate = deviceSurrogate;
    }

    public void setEnvelopeId(String envelopeId)
    {
        this.envelopeId = envelopeId;
    }

    public void setEnvelopeTimestamp(Date envelopeTimestamp)
    {
        this.envelopeTimestamp = envelopeTimestamp;
    }

    public void setEventData(VanillaEventData eventData)
    {
        this.eventData = eventData;
    }

    public void setEventDeviceData(EventDeviceData eventDeviceData)
    {
        this.eventDeviceData = eventDeviceData;
    }

    public void setEventId(String eventId)
    {
        this.eventId = eventId;
    }

    public void setReceivedTimestamp(Date receivedTimestamp)
    {
        this.receivedTimestamp = receivedTimestamp;
    }

    public void setSchemaVersion(String schemaVersion)
    {
        this.schemaVersion = schemaVersion;
    }

    public ServerSideEvent withDeviceSurrogate(String deviceSurrogate)
    {
        this.deviceSurrogate = deviceSurrogate;
        return this;
    }

    public ServerSideEvent withEnvelopeId(String envelopeId)
    {
        this.envelopeId = envelopeId;
        return this;
    }

    public ServerSideEvent withEnvelopeTimestamp(Date envelopeTimestamp)
    {
        this.envelopeTimestamp = envelopeTimestamp;
        return this;
    }

    public ServerSideEvent withEventData(VanillaEventData eventData)
    {
        this.eventData = eventData;
        return this;
    }

    /**
     * Like the other with* methods here, this returns ServerSideEvent. It can follow another
     * ServerSideEvent method in a chain, but not an inherited RequestEvent one without a cast.
     */
    public ServerSideEvent withEventDeviceData(
            EventDeviceData eventDeviceData)
    {
        this.eventDeviceData = eventDeviceData;
        return this;
    }

    public ServerSideEvent withEventId(String eventId)
    {
        this.eventId = eventId;
        return this;
    }

    public ServerSideEvent withReceivedTimestamp(
            Date receivedTimestamp)
    {
        this.receivedTimestamp = receivedTimestamp;
        return this;
    }

    public ServerSideEvent withSchemaVersion(String schemaVersion)
    {
        this.schemaVersion = schemaVersion;
        return this;
    }

}
