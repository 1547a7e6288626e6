/*
 * Checked exception for a missing subscriber, carrying only a message.
 */
package com.velledex.common.billing.provider.smf;

public class NullSubscriberException extends Exception
{

    public NullSubscriberException(final String message)
    {
        super(message);
    }

}
