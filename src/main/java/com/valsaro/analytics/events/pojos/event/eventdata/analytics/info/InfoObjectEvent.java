package com.valsaro.analytics.events.pojos.event.eventdata.analytics.info;

import com.valsaro.analytics.events.pojos.event.eventdata.analytics.AnalyticsEvent;

/**
 * Base of the info events.
 */
public class InfoObjectEvent extends AnalyticsEvent
{
}
