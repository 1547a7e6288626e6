/*
 * Holds the start date, purchase id and expiration date from a subscription response, and converts
 * the two dates to epoch milliseconds on demand.
 */
package com.velledex.common.billing.provider.dish.schema;

import billing.queryable.dish.VasResponseParser;

import java.text.ParseException;

public class VasSubscriptionResponseJsonFields
{
    public String startDate;
    public String purchaseId;
    public String expirationDate;

    public VasSubscriptionResponseJsonFields(final String startDate, final String purchaseId, final String expirationDate)
    {
        this.startDate = startDate;
        this.purchaseId = purchaseId;
        this.expirationDate = expirationDate;
    }

    public long getExpirationDateMillis() throws ParseException
    {
        // The two dates go through different parsers: the expiration date uses the
        // DATE_FORMAT_MILLIS pattern while the start date uses parseUtcMillis, so each field must
        // arrive in its own format.
        return VasResponseParser.parseDateMillis(this.expirationDate, VasResponseParser.DATE_FORMAT_MILLIS);
    }

    public long getStartDateMillis() throws ParseException
    {
        return VasResponseParser.parseUtcMillis(this.startDate);
    }
}
