package com.velledex.channelserver;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A singleton that generates unique blocked request ids.
 * 
 * 
 */
public enum BlockedRequestIdGenerator {
    /**
     * A single enum constant gives one shared counter for the whole process.
     */
    INSTANCE;

    private final AtomicInteger id = new AtomicInteger();

    public int getNextId() {
        // Thread safe way of getting the next id
        return id.getAndIncrement();
    }
}
