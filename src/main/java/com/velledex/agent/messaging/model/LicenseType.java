package com.velledex.agent.messaging.model;

/**
 * Kind of product licence the management console hands out.
 */
public enum LicenseType {
    SUBSCRIPTION,
    SINGLE_REGULAR,
    SOC_SUBSCRIPTION,
    SOC_SINGLE,
    SERVICE_PLAN,
    SOC_SERVICE_PLAN
}
