package com.velledex.common.billing.provider.dish.schema;

/**
 * The body of a VAS subscription request: the partner, the subscriber line and the product.
 */
public class VasSubscriptionJsonFields
{
    public String partnerId;
    public String msisdn;
    public String productId;

    public VasSubscriptionJsonFields(final String partnerId, final String msisdn, final String productId)
    {
        this.partnerId = partnerId;
        this.msisdn = msisdn;
        this.productId = productId;
    }
}
