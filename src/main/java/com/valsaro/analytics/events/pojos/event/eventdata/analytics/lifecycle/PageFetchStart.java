package com.valsaro.analytics.events.pojos.event.eventdata.analytics.lifecycle;

import com.valsaro.analytics.events.pojos.event.eventdata.analytics.PageIdentity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <p>Trigger when a page begins to be fetched(start).</p>
 *
 */
public class PageFetchStart extends LifecycleEvent {

    /**
     * Matched with PageFetchStop through the same page identity.
     */
    @SerializedName("page_identity")
    @Expose
    private PageIdentity pageIdentity;

    /**
     * @return The pageIdentity
     */
    public PageIdentity getPageIdentity() {
        return pageIdentity;
    }

    /**
     * @param pageIdentity The page_identity
     */
    public void setPageIdentity(PageIdentity pageIdentity) {
        this.pageIdentity = pageIdentity;
    }

    /**
     * @param pageIdentity The pageIdentity
     * @return object
     */
    public PageFetchStart withPageIdentity(PageIdentity pageIdentity) {
        // Returns this same instance for chaining.
        this.pageIdentity = pageIdentity;
        return this;
    }
}
