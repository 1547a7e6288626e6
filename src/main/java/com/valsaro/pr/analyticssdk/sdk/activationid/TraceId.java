package com.valsaro.pr.analyticssdk.sdk.activationid;

import java.util.UUID;

/**
 * The trace id of the current process; session-aware events and tracing spans carry it.
 */
public class TraceId {

    private static TraceId instance;

    private UUID traceId;

    public static synchronized TraceId getInstance() {
        if (instance == null) {
            instance = new TraceId();
        }
        return instance;
    }

    public UUID getTraceId() {
        return traceId;
    }

    public void setTraceId(UUID traceId) {
        this.traceId = traceId;
    }
}
