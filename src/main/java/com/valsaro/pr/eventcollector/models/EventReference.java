/*
 * Plain data holder for one stored event: row id, envelope flag, insert time, name, filter and its
 * JSON payload. toString renders insertTime as a readable US-locale timestamp with milliseconds
 * for logging.
 */
package com.valsaro.pr.eventcollector.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventReference {
    public int id;
    public int hasEnvelope;
    /**
     * Epoch milliseconds, defaulting to the moment the object is created.
     */
    public long insertTime=System.currentTimeMillis();
    public String eventName;
    public String filter;
    public String jsonStr;

    public EventReference() {
    }

    @Override
    public String toString() {
        // A new SimpleDateFormat per call, because that class is not thread-safe to share.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        final String strTime = sdf.format(new Date(insertTime));
        return new StringBuilder("EventReference{id=").append(id)
                .append(", hasEnvelope=").append(hasEnvelope)
                .append(", insertTime=").append(strTime)
                .append(", eventName='").append(eventName).append('\'').append(", filter='").append(filter).append('\'')
                .append(", jsonStr='").append(jsonStr).append('\'')
                .append('}')
                .toString();
    }
}
