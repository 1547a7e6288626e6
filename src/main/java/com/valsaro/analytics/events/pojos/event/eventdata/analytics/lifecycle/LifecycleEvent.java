package com.valsaro.analytics.events.pojos.event.eventdata.analytics.lifecycle;

import com.valsaro.myaccount.events.pojos.collector.event.SoftwareInfo;
import com.valsaro.shared.events.pojos.event.eventdata.sessionaware.EventDataWithSession;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <p>Base class for lifecycle events.</p>
 *
 */
public class LifecycleEvent extends EventDataWithSession {

    /**
     * These two fields are inherited by every lifecycle event, so changing their keys changes
     * every such event's output.
     */
    @SerializedName("analytics_sdk")
    @Expose
    private SoftwareInfo analyticsSdk;

    @SerializedName("component_id")
    @Expose
    private String componentId;

    /**
     * @return The analyticsSdk
     */
    public SoftwareInfo getAnalyticsSdk() {
        return analyticsSdk;
    }

    /**
     * @return The componentId
     */
    public String getComponentId() {
        return componentId;
    }

    /**
     * @param analyticsSdk The analytics_sdk
     */
    public void setAnalyticsSdk(SoftwareInfo analyticsSdk) {
        this.analyticsSdk = analyticsSdk;
    }

    /**
     * @param componentId The component_id
     */
    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    /**
     * @param analyticsSdk The analyticsSdk
     * @return object
     */
    public LifecycleEvent withAnalyticsSdk(SoftwareInfo analyticsSdk) {
        // Declared to return LifecycleEvent, so chaining from a subclass loses the subclass type
        // after this call.
        this.analyticsSdk = analyticsSdk;
        return this;
    }

    /**
     * @param componentId The componentId
     * @return object
     */
    public LifecycleEvent withComponentId(String componentId) {
        // Same as withAnalyticsSdk: the result is typed as LifecycleEvent, so subclass-specific
        // with calls must come first in a chain.
        this.componentId = componentId;
        return this;
    }
}
