package com.valsaro.pr.analyticssdk.sdk.activationid;

import java.util.UUID;

/**
 * The id of the current activation of the app (a launch or a return from the background); every
 * session-aware event carries it.
 */
public class ActivationId {

    private static ActivationId instance;

    private UUID activationUuid;

    public static synchronized ActivationId getInstance() {
        if (instance == null) {
            instance = new ActivationId();
        }
        return instance;
    }

    public UUID getActivationUuid() {
        return activationUuid;
    }

    public void setActivationUuid(UUID activationUuid) {
        this.activationUuid = activationUuid;
    }
}
