package com.velledex.agent.messaging.model;

/**
 * The context properties the console may set on a client (CLIENT_CONTEXT_PROPERTIES task).
 */
public enum ClientContextProperty {
    GROUP_NAME,
    LOCATION,
    USER_NAME
}
