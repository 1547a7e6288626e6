package com.velledex.agent.messaging.model;

/**
 * Outcome the console reports for a client request (clientResult of a ClientMessage).
 */
public enum ClientResult {
    SUCCESSFUL,
    FAILED,
    DUPLICATE_PRODUCT_LICENSE,
    EXISTING_LICENSE_HIGHER_LEVEL,
    EXISTING_LICENSE_SAME_LEVEL
}
