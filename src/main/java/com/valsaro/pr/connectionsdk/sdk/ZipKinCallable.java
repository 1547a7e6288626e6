package com.valsaro.pr.connectionsdk.sdk;

import com.google.gson.Gson;
import com.valsaro.myaccount.consumer.clienttracingconsumer.pojos.ClientSpanAnnotation;
import com.valsaro.myaccount.consumer.clienttracingconsumer.pojos.ClientSpanBinaryAnnotation;
import com.valsaro.myaccount.consumer.clienttracingconsumer.pojos.ClientSpanEventData;
import com.valsaro.myaccount.events.pojos.collector.event.ClientSideEvent;
import com.valsaro.pr.analyticssdk.sdk.activationid.TraceId;
import com.valsaro.pr.eventcollector.EventCollector;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Records Zipkin-style tracing spans (start and end of a named operation) as collector events; the
 * span nests under parentSpanId, the process's trace id is its trace.
 */
public abstract class ZipKinCallable extends AnalyticSecureNetworkCallable {

    public static final String SPAN_EVENT_TYPE = "tracing.span";

    public static String parentSpanId;

    public String spanId;
    public long startTime;

    public void createStartRequestZipkinEvent(String eventName) {
        record(span(eventName).withAnnotations(createSendAnnotations(eventName)));
    }

    public void createEndRequestZipkinEvent(String eventName, int resultCode) {
        record(span(eventName)
                .withDuration((System.currentTimeMillis() - startTime) * 1000)
                .withAnnotations(createReceiveAnnotations(eventName))
                .withBinaryAnnotations(Collections.singletonList(new ClientSpanBinaryAnnotation()
                        .withKey("result_code").withValue(String.valueOf(resultCode)))));
    }

    public List<ClientSpanAnnotation> createSendAnnotations(String eventName) {
        return null;
    }

    public List<ClientSpanAnnotation> createReceiveAnnotations(String eventName) {
        return null;
    }

    private ClientSpanEventData span(String eventName) {
        UUID traceId = TraceId.getInstance().getTraceId();
        return new ClientSpanEventData()
                .withId(spanId)
                .withParentId(parentSpanId)
                .withName(eventName)
                .withTraceId(traceId == null ? null : traceId.toString().replace("-", ""))
                .withTimestamp(System.currentTimeMillis() * 1000);
    }

    private static void record(ClientSpanEventData span) {
        ClientSideEvent event = new ClientSideEvent();
        event.setEventType(SPAN_EVENT_TYPE);
        event.setTimestamp(new Date());
        event.setEventData(span);
        EventCollector.addEvent(SPAN_EVENT_TYPE, new Gson().toJson(event));
    }
}
