/*
 * Adds one optional reference to the page view an event came from to the shared analytics fields,
 * written under the source_page_view_reference key.
 */
package com.valsaro.analytics.events.pojos.event.eventdata.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Analytics Event With Page that contains the source page view reference
 */
public class AnalyticsEventWithPage extends AnalyticsEvent
{
    @Expose
    @SerializedName( "source_page_view_reference" )
    private PageViewReference sourcePageViewReference;

    public PageViewReference getSourcePageViewReference()
    {
        return this.sourcePageViewReference;
    }

    public void setSourcePageViewReference( PageViewReference sourcePageViewReference )
    {
        this.sourcePageViewReference = sourcePageViewReference;
    }

    /**
     * Returns this object as AnalyticsEventWithPage, so call it before the inherited with methods,
     * which narrow the chain's type to AnalyticsEvent.
     */
    public AnalyticsEventWithPage withSourcePageViewReference( PageViewReference sourcePageViewReference )
    {
        this.sourcePageViewReference = sourcePageViewReference;
        return this;
    }
}
