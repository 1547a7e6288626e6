/*
 * Holds the end date and purchase id from a subscription conclude response, and converts the end
 * date to epoch milliseconds on demand.
 */
package com.velledex.common.billing.provider.dish.schema;

import billing.queryable.dish.VasResponseParser;

import java.text.ParseException;

public class VasSubscriptionConcludeResponseJsonFields
{
    public String endDate;

    public String purchaseId;

    public VasSubscriptionConcludeResponseJsonFields(final String endDate, final String purchaseId)
    {
        this.endDate = endDate;
        this.purchaseId = purchaseId;
    }

    /**
     * Returns the end date in milliseconds.
     */
    public long getEndDateMillis() throws ParseException
    {
        // Parsed on every call from the raw string, so a malformed endDate surfaces here as
        // ParseException rather than at construction.
        return VasResponseParser.parseUtcMillis(this.endDate);
    }
}
