package com.velledex.agent.messaging.model;

/**
 * Format of a control message's payload (contentFormat header).
 */
public enum ContentFormat {
    XML,
    JSON,
    BINARY
}
