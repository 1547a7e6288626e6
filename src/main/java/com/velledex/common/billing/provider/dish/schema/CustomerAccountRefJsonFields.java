package com.velledex.common.billing.provider.dish.schema;

/**
 * The subscriber a VAS validation reply names: its line (msisdn) and subscription.
 */
public class CustomerAccountRefJsonFields
{
    public String msisdn;
    public String subscriptionId;

    public CustomerAccountRefJsonFields(final String msisdn, final String subscriptionId)
    {
        this.msisdn = msisdn;
        this.subscriptionId = subscriptionId;
    }
}
