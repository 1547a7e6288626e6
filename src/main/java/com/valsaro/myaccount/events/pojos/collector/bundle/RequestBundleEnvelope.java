/*
 * Holds the header fields shared by client-side and server-side bundles: client version, device,
 * source and time. Each field has a plain getter, a setter and a chained with* method. The
 * subclasses add their own event lists and leave these fields as they are.
 */
package com.valsaro.myaccount.events.pojos.collector.bundle;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class RequestBundleEnvelope
{

    @Expose
    @SerializedName(value = "client_version")
    private String clientVersion;
    @Expose
    @SerializedName(value = "device_id")
    private String deviceId;
    /**
     * Gson's default enum handling writes the constant name, for example MY_ACCOUNT_CLIENT, rather
     * than SourceClass.toString, unless an adapter is registered.
     */
    @Expose
    @SerializedName(value = "source_class")
    private SourceClass sourceClass;
    @Expose
    @SerializedName(value = "source_data")
    private SourceData sourceData;
    @Expose
    private Date timestamp;

    public RequestBundleEnvelope()
    {
    }

    public String getClientVersion()
    {
        return clientVersion;
    }

    public String getDeviceId()
    {
        return deviceId;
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

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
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
     * Returns this typed as RequestBundleEnvelope. On a subclass instance, call the subclass with*
     * methods first, because a base with* in the middle of a chain hides withEvents.
     */
    public RequestBundleEnvelope withClientVersion(String clientVersion)
    {
        this.clientVersion = clientVersion;
        return this;
    }

    public RequestBundleEnvelope withDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
        return this;
    }

    public RequestBundleEnvelope withSourceClass(SourceClass sourceClass)
    {
        this.sourceClass = sourceClass;
        return this;
    }

    public RequestBundleEnvelope withSourceData(SourceData sourceData)
    {
        this.sourceData = sourceData;
        return this;
    }

    public RequestBundleEnvelope withTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
        return this;
    }

}
