package com.velledex.common.config;

import app.preferences.Assertions;

public class ConfigUtils {

    /** If the value exceeds the max length and Assertions.DEBUG is set, throw an IllegalArgumentException. */
    public static void validateFieldLength(final String fieldName, final String fieldValue, final int maxLength) throws IllegalArgumentException {
        // Outside debug mode an overlong value is accepted silently; the message is only built,
        // never logged.
        if (fieldValue != null && fieldValue.length() > maxLength) {
            final String msg = fieldName + " exceeds max length: " + maxLength + "\n\tfieldValue=" + fieldValue;
            if (Assertions.DEBUG) {
                throw new IllegalArgumentException(msg);
            }
        }
    }
}
