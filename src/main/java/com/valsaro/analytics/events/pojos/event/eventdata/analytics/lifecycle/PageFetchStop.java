package com.valsaro.analytics.events.pojos.event.eventdata.analytics.lifecycle;

import com.valsaro.analytics.events.pojos.event.eventdata.analytics.PageIdentity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <p>Trigger when a page fetch stops, with its status code and reason.</p>
 *
 */
public class PageFetchStop extends LifecycleStopEvent {

    @SerializedName("page_identity")
    @Expose
    private PageIdentity pageIdentity;

    /**
     * Held as a string, not a number, so it is serialized with quotes and compared as text.
     */
    @SerializedName("status_code")
    @Expose
    private String statusCode;

    /**
     * Free text beside the code; either may be null independently.
     */
    @SerializedName("status_reason")
    @Expose
    private String statusReason;

    /**
     * @return The pageIdentity
     */
    public PageIdentity getPageIdentity() {
        return pageIdentity;
    }

    /**
     * @return The statusCode
     */
    public String getStatusCode() {
        return statusCode;
    }

    /**
     * @return The statusReason
     */
    public String getStatusReason() {
        return statusReason;
    }

    /**
     * @param pageIdentity The page_identity
     */
    public void setPageIdentity(PageIdentity pageIdentity) {
        this.pageIdentity = pageIdentity;
    }

    /**
     * @param statusCode The status_code
     */
    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * @param statusReason The status_reason
     */
    public void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }

    /**
     * @param pageIdentity The pageIdentity
     * @return object
     */
    public PageFetchStop withPageIdentity(PageIdentity pageIdentity) {
        this.pageIdentity = pageIdentity;
        return this;
    }

    /**
     * @param statusCode The statusCode
     * @return object
     */
    public PageFetchStop withStatusCode(String statusCode) {
        // Accepts any string, including non-numeric ones; nothing checks its form.
        this.statusCode = statusCode;
        return this;
    }

    /**
     * @param statusReason The statusReason
     * @return object
     */
    public PageFetchStop withStatusReason(String statusReason) {
        this.statusReason = statusReason;
        return this;
    }
}
