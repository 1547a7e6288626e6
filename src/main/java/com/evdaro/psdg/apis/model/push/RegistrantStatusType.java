package com.evdaro.psdg.apis.model.push;

/**
 * State of a push registration.
 */
public enum RegistrantStatusType {
    ACTIVE, INACTIVE
}
