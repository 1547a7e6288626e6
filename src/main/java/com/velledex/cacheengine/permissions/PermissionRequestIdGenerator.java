package com.velledex.cacheengine.permissions;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide source of request codes; starts at 0 and never repeats until int overflow wraps it
 * to negative values.
 */
public enum PermissionRequestIdGenerator {
    INSTANCE;
    private final AtomicInteger id = new AtomicInteger();

    /**
     * @return next id value, used as the request code for ActivityCompat.requestPermissions()
     */
    public int getNextId() {
        // getAndIncrement is atomic, so concurrent callers always get different ids.
        return id.getAndIncrement();
    }
}
