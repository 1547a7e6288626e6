/*
 * Defines the per-event fields shared by client and server events, on top of whatever
 * OsDetailEntity contributes: client version, event type, location (geohash, latitude, longitude,
 * method, precision), revision, source and time. Each field has a getter, a setter and a with*
 * method returning this. ClientSideEvent and ServerSideEvent extend it with their payload fields.
 */
package com.valsaro.myaccount.events.pojos.collector.event;

import com.valsaro.myaccount.events.pojos.collector.bundle.SourceClass;
import com.valsaro.myaccount.events.pojos.collector.bundle.SourceData;
import com.valsaro.myaccount.events.pojos.shared.OsDetailEntity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class RequestEvent extends OsDetailEntity
{

    /**
     * Uses the same key as the envelope's client_version, but each event carries its own copy, and
     * nothing here fills it from the enclosing bundle.
     */
    @Expose
    @SerializedName(value = "client_version")
    private String clientVersion;
    @Expose
    @SerializedName(value = "event_type")
    private String eventType;
    /**
     * Stored as given, with no check that it agrees with locationLat and locationLong.
     */
    @Expose
    private String geohash;
    /**
     * Boxed Double, so an absent coordinate stays null rather than 0.0. Gson skips null fields on
     * output unless serializeNulls is enabled.
     */
    @Expose
    @SerializedName(value = "location_lat")
    private Double locationLat;
    @Expose
    @SerializedName(value = "location_long")
    private Double locationLong;
    @Expose
    @SerializedName(value = "location_method")
    private String locationMethod;
    /**
     * Also boxed. No unit or range is enforced here.
     */
    @Expose
    @SerializedName(value = "location_precision")
    private Double locationPrecision;
    @Expose
    private String revisionId;
    /**
     * Same names as the fields on RequestBundleEnvelope, but these are independent copies. Setting
     * the envelope's source does not change the event's.
     */
    @Expose
    @SerializedName(value = "source_class")
    private SourceClass sourceClass;
    @Expose
    @SerializedName(value = "source_data")
    private SourceData sourceData;
    /**
     * A Date is mutable and is stored and returned by reference, so changing it after the call
     * alters this event.
     */
    @Expose
    private Date timestamp;

    public RequestEvent()
    {
    }

    public String getClientVersion()
    {
        return clientVersion;
    }

    public String getEventType()
    {
        return eventType;
    }

    public String getGeohash()
    {
        return geohash;
    }

    public Double getLocationLat()
    {
        return locationLat;
    }

    public Double getLocationLong()
    {
        return locationLong;
    }

    public String getLocationMethod()
    {
        return locationMethod;
    }

    public Double getLocationPrecision()
    {
        return locationPrecision;
    }

    public String getRevisionId()
    {
        return revisionId;
    }

    public SourceClass getSourceClass()
    {
        return sourceClass;
    }

    public SourceData getSourceData()
    {
        return sourceData;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public void setClientVersion(String clientVersion)
    {
        this.clientVersion = clientVersion;
    }

    public void setEventType(String eventType)
    {
        this.eventType = eventType;
    }

    public void setGeohash(String geohash)
    {
        this.geohash = geohash;
    }

    public void setLocationLat(Double locationLat)
    {
        this.locationLat = locationLat;
    }

    public void setLocationLong(Double locationLong)
    {
        this.locationLong = locationLong;
    }

    public void setLocationMethod(String locationMethod)
    {
        this.locationMethod = locationMethod;
    }

    public void setLocationPrecision(Double locationPrecision)
    {
        this.locationPrecision = locationPrecision;
    }

    public void setRevisionId(String revisionId)
    {
        this.revisionId = revisionId;
    }

    public void setSourceClass(SourceClass sourceClass)
    {
        this.sourceClass = sourceClass;
    }

    public void setSourceData(SourceData sourceData)
    {
        this.sourceData = sourceData;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * The with* methods here return RequestEvent. On a ServerSideEvent or ClientSideEvent, call
     * the subclass methods such as withEventData before these, or cast back.
     */
    public RequestEvent withClientVersion(String clientVersion)
    {
        this.clientVersion = clientVersion;
        return this;
    }

    public RequestEvent withEventType(String eventType)
    {
        this.eventType = eventType;
        return this;
    }

    public RequestEvent withGeohash(String geohash)
    {
        this.geohash = geohash;
        return this;
    }

    public RequestEvent withLocationLat(Double locationLat)
    {
        this.locationLat = locationLat;
        return this;
    }

    public RequestEvent withLocationLong(Double locationLong)
    {
        this.locationLong = locationLong;
        return this;
    }

    public RequestEvent withLocationMethod(String locationMethod)
    {
        this.locationMethod = locationMethod;
        return this;
    }

    /**
     * Accepts null to clear the precision, as every other setter and with* method here does.
     */
    public RequestEvent withLocationPrecision(
            Double locationPrecision)
    {
        this.locationPrecision = locationPrecision;
        return this;
    }

    public RequestEvent withRevisionId(String revisionId)
    {
        this.revisionId = revisionId;
        return this;
    }

    public RequestEvent withSourceClass(SourceClass sourceClass)
    {
        this.sourceClass = sourceClass;
        return this;
    }

    public RequestEvent withSourceData(SourceData sourceData)
    {
        this.sourceData = sourceData;
        return this;
    }

    public RequestEvent withTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
        return this;
    }

}
