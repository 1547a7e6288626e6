/*
 * Holds a subscription's status string and expiration date from a status response. It tests the
 * status against the wire values in SUBSCRIPTION_STATUS and parses the expiration date, trying the
 * DATE_FORMAT_MILLIS pattern first and the UTC parser second. Each failed parse is logged as a
 * warning. Only the error from the second attempt reaches the caller.
 */
package com.velledex.common.billing.provider.dish.schema;

import com.velledex.utilities.logging.MoboLogger;

import app.util.text.TextBuilders;
import billing.queryable.dish.VasResponseParser;

import java.text.ParseException;

import org.slf4j.Logger;

public class VasSubscriptionStatusResponseJsonFields
{

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(VasSubscriptionStatusResponseJsonFields.class.getSimpleName());

    /**
     * Each constant maps to the lowercase, hyphenated string the response uses, read back through
     * getValue.
     */
    public enum SUBSCRIPTION_STATUS
    {

        ACTIVE("active"),
        PRE_ACTIVATION("pre-activation"),
        CREATED("created"),
        SUSPENDED("suspended"),
        PRE_TERMINATION("pre-termination"),
        CANCELLED("cancelled"),
        PRE_SUSPENSION("pre-suspension"),
        PRE_CANCELLATION("pre-cancellation"),
        TERMINATED("terminated");

        private final String value;

        private SUBSCRIPTION_STATUS(final String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return this.value;
        }
    }

    public String subscriptionStatus;

    public String expirationDate;

    public VasSubscriptionStatusResponseJsonFields(
        final String subscriptionStatus,
        final String expirationDate) 
    {
        this.subscriptionStatus = subscriptionStatus;
        this.expirationDate = expirationDate;
    }
    
    /**
     * A date in neither format produces two warnings and throws the second ParseException; the
     * first exception is dropped and never rethrown.
     */
    public long getExpirationDateMillis() throws ParseException
    {
        try
        {
            return VasResponseParser.parseDateMillis(this.expirationDate, VasResponseParser.DATE_FORMAT_MILLIS);
        }
        catch (final ParseException e)
        {
            // Try once more in case we get DLP time format here
            try
            {
                // Logged each time the primary pattern fails, before the fallback is tried, so
                // this warning alone does not mean the date was rejected.
                LOGGER.warn("fallback parsing for convertExpirationDateToMillis failed");
           
                return VasResponseParser.parseUtcMillis(this.expirationDate);
            }
            catch(final ParseException pe)
            {
                LOGGER.warn("fallback parsing for convertDlpTimeToMillis failed");
                throw pe;
            }   
        }
    }
    
    /**
     * Exact, case-sensitive match against "active" only, so statuses such as "pre-activation" or
     * "Active" count as inactive; a null subscriptionStatus throws NullPointerException.
     */
    public boolean isSubscriptionActive()
    {
        return this.subscriptionStatus.equals(SUBSCRIPTION_STATUS.ACTIVE.getValue());
    }

    @Override
    public String toString()
    {
        return TextBuilders.newStringBuilder("subscriptionStatus: ")
            .append(this.subscriptionStatus)
            .append(" ")
            .append("expirationDate: ")
            .append(this.expirationDate)
            .toString();
    }
}
