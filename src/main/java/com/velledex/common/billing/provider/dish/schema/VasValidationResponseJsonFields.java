/*
 * Holds carrier and subscriber status codes as raw integers, plus a customer account reference,
 * from a validation response. The two enums turn those integers into named states, and they treat
 * unknown codes differently.
 */
package com.velledex.common.billing.provider.dish.schema;

import app.preferences.Assertions;

public class VasValidationResponseJsonFields
{
    public enum SUBSCRIBER_STATUS
    {
        SUBSCRIBER_UNKOWN(-1),
        SUBSCRIBER_ACTIVE(0),
        SUBSCRIBER_SUSPEND(1),
        SUBSCRIBER_CANCELLED(2);

        private final int value;

        private SUBSCRIBER_STATUS(final int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }

        /**
         * Linear search over the constants; -1 maps to SUBSCRIBER_UNKOWN, but an unlisted code
         * such as 5 returns null, so callers must handle null.
         */
        public static SUBSCRIBER_STATUS fromInt(final int statusCode)
        {
            for (final SUBSCRIBER_STATUS subscriberStatus : SUBSCRIBER_STATUS.values())
            {
                if (subscriberStatus.getValue() == statusCode)
                {
                    return subscriberStatus;
                }
            }

            return null;
        }
    }

    public enum CARRIER_STATUS
    {
        CARRIER_ACTIVE(0),
        CARRIER_INACTIVE(1),
        CARRIER_UNKNOWN(-1);

        private final int value;

        private CARRIER_STATUS(final int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }

        /**
         * Unlike the subscriber lookup this never returns null: an unlisted code such as 7 reaches
         * the assertion with "Unknown CARRIER_STATUS: 7", and if that check returns,
         * CARRIER_UNKNOWN is the result.
         */
        public static CARRIER_STATUS fromInt(final int carrierStatus)
        {
            for(final CARRIER_STATUS carrierStatusCode : CARRIER_STATUS.values())
            {
                if(carrierStatusCode.getValue() == carrierStatus)
                {
                    return carrierStatusCode;
                }
            }

            Assertions.checkConditionWithMessage(false, "Unknown CARRIER_STATUS: " + carrierStatus);

            return CARRIER_STATUS.CARRIER_UNKNOWN;
        }
    }

    /**
     * Both status fields stay raw ints as received and are decoded only through the matching
     * fromInt.
     */
    public int carrierStatus;
    public int subscriberStatus;
    public CustomerAccountRefJsonFields customer;

    public VasValidationResponseJsonFields(
            final int carrierStatus,
            final int subscriberStatus,
            final CustomerAccountRefJsonFields customer
    )
    {
        this.carrierStatus = carrierStatus;
        this.subscriberStatus = subscriberStatus;
        this.customer = customer;
    }
}
