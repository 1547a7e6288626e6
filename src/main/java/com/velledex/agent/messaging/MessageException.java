package com.velledex.agent.messaging;

/**
 * A control message that breaks the console protocol (header line, version, name/value pairs).
 */
public class MessageException extends Exception {

    public MessageException(String message) {
        super(message);
    }
}
