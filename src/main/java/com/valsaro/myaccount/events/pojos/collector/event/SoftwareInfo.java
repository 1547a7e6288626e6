/*
 * Describes the software that produced an event, all as strings: analytics SDK id and version,
 * client name and version, component id and version, and a controller id. It is a standalone bean
 * with getters, setters and with* methods that return this.
 */
package com.valsaro.myaccount.events.pojos.collector.event;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SoftwareInfo
{

    /**
     * Every field is a String with an explicit snake_case key, so the JSON names stay fixed if the
     * Java fields are renamed.
     */
    @Expose
    @SerializedName(value = "analytics_sdk_id")
    private String analyticsSdkId;
    @Expose
    @SerializedName(value = "analytics_sdk_version")
    private String analyticsSdkVersion;
    @Expose
    @SerializedName(value = "client_name")
    private String clientName;
    /**
     * Uses the same client_version key as RequestEvent and the envelope, but holds a separate
     * value, and nothing here keeps them equal.
     */
    @Expose
    @SerializedName(value = "client_version")
    private String clientVersion;
    /**
     * Component id and version are stored independently, so a version without an id is accepted.
     */
    @Expose
    @SerializedName(value = "component_id")
    private String componentId;
    @Expose
    @SerializedName(value = "component_version")
    private String componentVersion;
    /**
     * Stands alone, without the paired version field the other identifiers have.
     */
    @Expose
    @SerializedName(value = "controller_id")
    private String controllerId;

    /**
     * Gson can build instances through this no-argument constructor. All fields then start as null
     * until set.
     */
    public SoftwareInfo()
    {
    }

    public String getAnalyticsSdkId()
    {
        return analyticsSdkId;
    }

    public String getAnalyticsSdkVersion()
    {
        return analyticsSdkVersion;
    }

    public String getClientName()
    {
        return clientName;
    }

    public String getClientVersion()
    {
        return clientVersion;
    }

    public String getComponentId()
    {
        return componentId;
    }

    public String getComponentVersion()
    {
        return componentVersion;
    }

    public String getControllerId()
    {
        return controllerId;
    }

    public void setAnalyticsSdkId(String analyticsSdkId)
    {
        this.analyticsSdkId = analyticsSdkId;
    }

    public void setAnalyticsSdkVersion(String analyticsSdkVersion)
    {
        this.analyticsSdkVersion = analyticsSdkVersion;
    }

    public void setClientName(String clientName)
    {
        this.clientName = clientName;
    }

    public void setClientVersion(String clientVersion)
    {
        this.clientVersion = clientVersion;
    }

    public void setComponentId(String componentId)
    {
        this.componentId = componentId;
    }

    public void setComponentVersion(String componentVersion)
    {
        this.componentVersion = componentVersion;
    }

    public void setControllerId(String controllerId)
    {
        this.controllerId = controllerId;
    }

    /**
     * Each with* sets one field and returns this, so a full record can be built in one chain, for
     * example new SoftwareInfo().withClientName(n).withClientVersion(v).
     */
    public SoftwareInfo withAnalyticsSdkId(String analyticsSdkId)
    {
        this.analyticsSdkId = analyticsSdkId;
        return this;
    }

    public SoftwareInfo withAnalyticsSdkVersion(String analyticsSdkVersion)
    {
        this.analyticsSdkVersion = analyticsSdkVersion;
        return this;
    }

    public SoftwareInfo withClientName(String clientName)
    {
        this.clientName = clientName;
        return this;
    }

    public SoftwareInfo withClientVersion(String clientVersion)
    {
        this.clientVersion = clientVersion;
        return this;
    }

    public SoftwareInfo withComponentId(String componentId)
    {
        this.componentId = componentId;
        return this;
    }

    public SoftwareInfo withComponentVersion(String componentVersion)
    {
        this.componentVersion = componentVersion;
        return this;
    }

    public SoftwareInfo withControllerId(String controllerId)
    {
        this.controllerId = controllerId;
        return this;
    }

}
