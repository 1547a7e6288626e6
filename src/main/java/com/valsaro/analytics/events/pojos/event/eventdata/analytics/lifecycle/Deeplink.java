package com.valsaro.analytics.events.pojos.event.eventdata.analytics.lifecycle;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <p>Event carrying a deeplink's destination, redirect and external campaign id.</p>
 *
 */
public class Deeplink extends LifecycleEvent {

    /**
     * All three values are plain strings; no URL parsing or validation happens here.
     */
    @SerializedName("deeplink_destination")
    @Expose
    private String deeplinkDestination;

    @SerializedName("deeplink_redirect")
    @Expose
    private String deeplinkRedirect;

    /**
     * Independent of the link fields; any of the three may be null and is then left out.
     */
    @SerializedName("ext_campaign_id")
    @Expose
    private String extCampaignId;

    /**
     * @return The deeplinkDestination
     */
    public String getDeeplinkDestination() {
        return deeplinkDestination;
    }

    /**
     * @return The deeplinkRedirect
     */
    public String getDeeplinkRedirect() {
        return deeplinkRedirect;
    }

    /**
     * @return The extCampaignId
     */
    public String getExtCampaignId() {
        return extCampaignId;
    }

    /**
     * @param deeplinkDestination The deeplink_destination
     */
    public void setDeeplinkDestination(String deeplinkDestination) {
        this.deeplinkDestination = deeplinkDestination;
    }

    /**
     * @param deeplinkRedirect The deeplink_redirect
     */
    public void setDeeplinkRedirect(String deeplinkRedirect) {
        this.deeplinkRedirect = deeplinkRedirect;
    }

    /**
     * @param extCampaignId The ext_campaign_id
     */
    public void setExtCampaignId(String extCampaignId) {
        this.extCampaignId = extCampaignId;
    }

    /**
     * @param deeplinkDestination The deeplinkDestination
     * @return object
     */
    public Deeplink withDeeplinkDestination(String deeplinkDestination) {
        // Chaining setters mutate this instance and return it.
        this.deeplinkDestination = deeplinkDestination;
        return this;
    }

    /**
     * @param deeplinkRedirect The deeplinkRedirect
     * @return object
     */
    public Deeplink withDeeplinkRedirect(String deeplinkRedirect) {
        this.deeplinkRedirect = deeplinkRedirect;
        return this;
    }

    /**
     * @param extCampaignId The extCampaignId
     * @return object
     */
    public Deeplink withExtCampaignId(String extCampaignId) {
        this.extCampaignId = extCampaignId;
        return this;
    }
}
