/*
 * Checked exception that carries only a message, with no cause.
 */
package com.velledex.common.billing.provider;

public class BillingProviderDisabledException extends Exception {
    public BillingProviderDisabledException(String message) {
        super(message);
    }
}
