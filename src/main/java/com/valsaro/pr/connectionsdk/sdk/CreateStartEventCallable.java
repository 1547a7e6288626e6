/*
 * Records the start of a tracing span. The constructor normalizes the span id, then call() has the
 * base class build the start event with a single "sr" send annotation. Afterwards call() stores
 * this span id as the static parent span id, which CreateEndEventCallable later clears.
 */
package com.valsaro.pr.connectionsdk.sdk;

import com.valsaro.myaccount.consumer.clienttracingconsumer.pojos.ClientSpanAnnotation;
import com.valsaro.myaccount.consumer.clienttracingconsumer.pojos.ClientSpanEndpoint;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Create a zipkin start event
 */
@Deprecated
public class CreateStartEventCallable extends ZipKinCallable {
    public String eventName;

    public CreateStartEventCallable(String eventName, String spanId) {
        // Lowercases the id and strips hyphens, then cuts it to the first 16 characters, so it
        // must have at least 16 characters.
        this.spanId = spanId.toLowerCase().replace("-", "");
        if(this.spanId.length() != 16) this.spanId = this.spanId.substring(0, 16);

        this.eventName = eventName;
    }

    @Override
    public NetworkResponse call() {
        this.createStartRequestZipkinEvent(eventName);

        // The parent id is set only after the start event is built, so this span's own event does
        // not see itself as parent.
        ZipKinCallable.parentSpanId = this.spanId;

        return null;
    }

    @Override
    public List<ClientSpanAnnotation> createSendAnnotations(String eventName) {
        List<ClientSpanAnnotation> sendAnnotations = new ArrayList<>();

        // The timestamp is milliseconds times 1000, so it is in microseconds.
        sendAnnotations.add(new ClientSpanAnnotation()
                .withTimestamp(System.currentTimeMillis() * 1000)
                .withValue("sr")
                .withEndpoint(new ClientSpanEndpoint().withServiceName(eventName)));
        return sendAnnotations;
    }

    @Override
    public Object getData(HttpURLConnection connection) {
        return null;
    }
}
