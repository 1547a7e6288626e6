/*
 * Records the end of a tracing span. The constructor normalizes the span id, then call() clears
 * the parent span id shared by all ZipKinCallable instances and has the base class build the end
 * event. This class supplies a single "ss" receive annotation for that event.
 */
package com.valsaro.pr.connectionsdk.sdk;

import com.valsaro.myaccount.consumer.clienttracingconsumer.pojos.ClientSpanAnnotation;
import com.valsaro.myaccount.consumer.clienttracingconsumer.pojos.ClientSpanEndpoint;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class CreateEndEventCallable extends ZipKinCallable {
    public String eventName;
    public int resultCode;

    public CreateEndEventCallable(String eventName, int resultCode, String spanId, long startTime) {
        // The span id needs at least 16 characters once hyphens are removed, because longer ids
        // are cut to their first 16. For example, a 36-character hyphenated UUID becomes 32 hex
        // characters and then keeps the first 16.
        this.spanId = spanId.toLowerCase().replace("-", "");
        if(this.spanId.length() != 16) this.spanId = this.spanId.substring(0, 16);

        this.eventName = eventName;
        this.resultCode = resultCode;
        this.startTime = startTime;
    }

    @Override
    public NetworkResponse call() {
        // Undoes the parent id that CreateStartEventCallable.call() set.
        ZipKinCallable.parentSpanId = null;

        this.createEndRequestZipkinEvent(eventName, resultCode);

        // IOManager's ResultHandler treats a null response as an error, so this job reaches
        // onError, not onNext.
        return null;
    }

    @Override
    public List<ClientSpanAnnotation> createReceiveAnnotations(String eventName) {
        List<ClientSpanAnnotation> receiveAnnotations = new ArrayList<>();
        // The timestamp is in microseconds: milliseconds times 1000.
        receiveAnnotations.add(new ClientSpanAnnotation()
                .withTimestamp(System.currentTimeMillis() * 1000)
                .withValue("ss")
                .withEndpoint(new ClientSpanEndpoint().withServiceName(eventName)));
        return receiveAnnotations;
    }

    @Override
    public Object getData(HttpURLConnection connection) {
        return null;
    }
}
