package com.velledex.agent.messaging.model;

/**
 * The network a client is on. Stored by ordinal (statistics tables) and used as an index into
 * ConnectionStateManager.connectionTypeInfos, so the order is WIFI, CELLULAR, NONE, ALL, ROAMING.
 */
public enum ConnectionType {
    WIFI,
    CELLULAR,
    NONE,
    ALL,
    ROAMING;

    /**
     * Carrier networks are encrypted on the radio link; Wi-Fi may be open and NONE/ALL are no
     * network of their own.
     */
    public boolean isSecured() {
        return this == CELLULAR || this == ROAMING;
    }
}
