package com.valsaro.analytics.events.pojos.event.eventdata.analytics.activity;

import com.valsaro.analytics.events.pojos.event.eventdata.analytics.AnalyticsEventWithPage;

/**
 * A page came into view.
 */
public class PageViewStart extends AnalyticsEventWithPage
{
}
