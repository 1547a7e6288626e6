package com.velledex.common.database.core;

/**
 * Failure of the local object store (open, query, store or delete).
 */
public class ObjectManagerException extends Exception {

    public ObjectManagerException(String message) {
        super(message);
    }

    public ObjectManagerException(Throwable cause) {
        super(cause);
    }

    public ObjectManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
