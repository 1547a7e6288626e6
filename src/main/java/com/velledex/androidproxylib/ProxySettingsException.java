package com.velledex.androidproxylib;

/**
 * A step of setting the device's global proxy failed.
 */
public class ProxySettingsException extends Exception {
    public ProxySettingsException(String message) {
        super(message);
    }

    public ProxySettingsException(String message, Throwable cause) {
        super(message, cause);
    }
}
