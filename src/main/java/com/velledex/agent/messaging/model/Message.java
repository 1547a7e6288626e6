package com.velledex.agent.messaging.model;

/**
 * A record posted to the console with postLogs, grouped by its message type.
 */
public interface Message {

    String getMessageType();

    Long getServerDateTimeMillis();

    void setServerDateTimeMillis(Long serverDateTimeMillis);

    /** True for a record the console should see at once rather than with the next batch. */
    boolean isRealTime();
}
