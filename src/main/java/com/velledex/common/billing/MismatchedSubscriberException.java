/*
 * Checked exception that carries only a message, with no cause.
 */
package com.velledex.common.billing;

public class MismatchedSubscriberException extends Exception {
    public MismatchedSubscriberException(String message) {
        super(message);
    }
}
