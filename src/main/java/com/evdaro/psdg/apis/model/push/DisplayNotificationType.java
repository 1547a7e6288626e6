package com.evdaro.psdg.apis.model.push;

/**
 * Whether pushed messages are shown to the user.
 */
public enum DisplayNotificationType {
    ON, OFF
}
