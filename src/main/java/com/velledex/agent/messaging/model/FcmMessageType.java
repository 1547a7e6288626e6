package com.velledex.agent.messaging.model;

/**
 * Kinds of push message the console sends to a client.
 */
public enum FcmMessageType {
    SEND_YAML
}
