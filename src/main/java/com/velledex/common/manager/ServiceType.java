/*
 * Enumerates the two service kinds, VPN and PROXY.
 */
package com.velledex.common.manager;

public enum ServiceType {
    VPN, PROXY;
}
