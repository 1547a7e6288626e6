package com.velledex.common.billing.provider.dish.schema;

/**
 * The body of a VAS subscriber validation request.
 */
public class VasValidationRequestJsonFields
{
    public String msisdn;
    public String accountId;
    public String subscriptionId;

    public VasValidationRequestJsonFields(final String msisdn, final String accountId, final String subscriptionId)
    {
        this.msisdn = msisdn;
        this.accountId = accountId;
        this.subscriptionId = subscriptionId;
    }
}
