/*
 * Holds five optional fields shared by analytics events: an SDK description plus campaign,
 * component, experience cloud and treatment identifiers. These sit alongside the session data
 * inherited from EventDataWithSession. Gson maps each field to the snake_case key in its
 * SerializedName, and Expose marks it for output when Gson is built to skip unannotated fields.
 * Values can be set with plain setters or with chainable with methods that change this object and
 * return it.
 */
package com.valsaro.analytics.events.pojos.event.eventdata.analytics;

import com.valsaro.myaccount.events.pojos.collector.event.SoftwareInfo;
import com.valsaro.shared.events.pojos.event.eventdata.sessionaware.EventDataWithSession;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A base event that other analytics events may extend from
 */
public class AnalyticsEvent extends EventDataWithSession
{
    /**
     * Stays null until set, and Gson by default leaves null fields out of the JSON it writes, so
     * an unset SDK produces no analytics_sdk key.
     */
    @Expose
    @SerializedName( "analytics_sdk" )
    private SoftwareInfo analyticsSdk;

    @Expose
    @SerializedName( "campaign_id" )
    private String campaignId;

    @Expose
    @SerializedName( "component_id" )
    private String componentId;

    @Expose
    @SerializedName( "experience_cloud_id" )
    private String experienceCloudId;

    @Expose
    @SerializedName( "treatment_id" )
    private String treatmentId;

    public SoftwareInfo getAnalyticsSdk()
    {
        return this.analyticsSdk;
    }

    public String getCampaignId()
    {
        return this.campaignId;
    }

    public String getComponentId()
    {
        return this.componentId;
    }

    public String getExperienceCloudId()
    {
        return this.experienceCloudId;
    }

    public String getTreatmentId()
    {
        return this.treatmentId;
    }


    public void setAnalyticsSdk( SoftwareInfo analyticsSdk )
    {
        this.analyticsSdk = analyticsSdk;
    }

    public void setCampaignId( String campaignId )
    {
        this.campaignId = campaignId;
    }

    public void setComponentId( String componentId )
    {
        this.componentId = componentId;
    }

    public void setExperienceCloudId( String experienceCloudId )
    {
        this.experienceCloudId = experienceCloudId;
    }

    public void setTreatmentId( String treatmentId )
    {
        this.treatmentId = treatmentId;
    }


    /**
     * Returns the same instance typed as AnalyticsEvent, so in a chain on a subclass the
     * subclass's own with methods must come before any of these, or the result needs a cast.
     */
    public AnalyticsEvent withAnalyticsSdk( SoftwareInfo analyticsSdk )
    {
        this.analyticsSdk = analyticsSdk;
        return this;
    }

    public AnalyticsEvent withCampaignId( String campaignId )
    {
        this.campaignId = campaignId;
        return this;
    }

    public AnalyticsEvent withComponentId( String componentId )
    {
        this.componentId = componentId;
        return this;
    }

    public AnalyticsEvent withExperienceCloudId( String experienceCloudId )
    {
        this.experienceCloudId = experienceCloudId;
        return this;
    }

    public AnalyticsEvent withTreatmentId( String treatmentId )
    {
        this.treatmentId = treatmentId;
        return this;
    }

}
