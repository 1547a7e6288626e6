package com.valsaro.analytics.events.pojos.event.eventdata.analytics.activity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valsaro.analytics.events.pojos.event.eventdata.analytics.AnalyticsEventWithPage;

/**
 * A page left view, with how long it was shown.
 */
public class PageViewStop extends AnalyticsEventWithPage
{
    @Expose
    @SerializedName( "duration" )
    private Long duration;

    public Long getDuration()
    {
        return this.duration;
    }

    public void setDuration( Long duration )
    {
        this.duration = duration;
    }
}
