package com.valsaro.pr.analyticssdk.utils;

import java.util.Date;

/**
 * Dates of the analytics events.
 */
public class AnalyticsCalendar {

    public static Date date(long timeMillis) {
        return new Date(timeMillis);
    }
}
