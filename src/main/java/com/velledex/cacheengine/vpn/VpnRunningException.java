package com.velledex.cacheengine.vpn;

/**
 * Exception thrown when a VPN is running when it should not be,
 * for example by BaseVpnCacheService prepareVpn().
 */
public class VpnRunningException extends Exception {
    /**
     * Creates the exception with the given message.
     *
     * @param message exception message
     */
    public VpnRunningException(String message) {
        // Raised when prepareVpn finds a VPN already running.
        super(message);
    }
}
