/*
 * Gson payload for queue statistics events, adding four fields to the session-aware event data.
 * Each field has a getter, a setter and a with-method that sets it and returns this, so calls
 * chain on one instance. With @Expose, these fields are written only when Gson is set to require
 * that annotation. The fields are boxed types, so an unset field stays null, and Gson leaves null
 * fields out by default.
 */
package com.valsaro.datacollector.events.pojos.shared.event.eventdata.meta;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valsaro.myaccount.events.pojos.collector.event.SoftwareInfo;
import com.valsaro.shared.events.pojos.event.eventdata.sessionaware.EventDataWithSession;

public class QueueStatisticsEventData extends EventDataWithSession {

    @Expose
    @SerializedName("events_aged_out")
    private Long eventsAgedOut;

    @Expose
    @SerializedName("generating_sdk")
    private SoftwareInfo generatingSdk;

    @Expose
    @SerializedName("queue_name")
    private String queueName;

    /**
     * The JSON key keeps the split "over_flow", so renaming the Java field does not change the
     * key.
     */
    @Expose
    @SerializedName("queue_over_flow")
    private Long queueOverFlow;

    public Long getEventsAgedOut() {
        return eventsAgedOut;
    }

    public SoftwareInfo getGeneratingSdk() {
        return generatingSdk;
    }

    public String getQueueName() {
        return queueName;
    }

    public Long getQueueOverFlow() {
        return queueOverFlow;
    }

    public void setEventsAgedOut(Long eventsAgedOut) {
        this.eventsAgedOut = eventsAgedOut;
    }

    public void setGeneratingSdk(SoftwareInfo generatingSdk) {
        this.generatingSdk = generatingSdk;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public void setQueueOverFlow(Long queueOverFlow) {
        this.queueOverFlow = queueOverFlow;
    }

    /**
     * Mutates and returns this same object rather than a copy, so new
     * QueueStatisticsEventData().withQueueName(name).withEventsAgedOut(count) builds a single
     * instance.
     */
    public QueueStatisticsEventData withEventsAgedOut(Long eventsAgedOut) {
        this.eventsAgedOut = eventsAgedOut;
        return this;
    }

    public QueueStatisticsEventData withGeneratingSdk(SoftwareInfo generatingSdk) {
        this.generatingSdk = generatingSdk;
        return this;
    }

    public QueueStatisticsEventData withQueueName(String queueName) {
        this.queueName = queueName;
        return this;
    }

    public QueueStatisticsEventData withQueueOverFlow(Long queueOverFlow) {
        this.queueOverFlow = queueOverFlow;
        return this;
    }
}
