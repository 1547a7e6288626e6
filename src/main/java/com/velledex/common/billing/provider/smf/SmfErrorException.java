/*
 * Checked exception that wraps an error response holding a list of SmfError entries, with an
 * optional inner exception. Static factories build one-entry responses for regular,
 * null-subscriber and simulated test failures, and toString picks the most specific description
 * that is set.
 */
package com.velledex.common.billing.provider.smf;

import app.util.text.TextBuilders;
import billing.smf.provider.ErrorResponse;

import java.util.Arrays;
import java.util.List;

public class SmfErrorException extends Exception
{

    public static final int SIMULATE_GET_FEATURE_FAILURE_CODE = -9999;
    public static final String SIMULATE_GET_FEATURE_FAILURE_MESSAGE = "simulate get featureInfo message";
    private ErrorResponse response;
    private Exception innerException;

    public SmfErrorException(final ErrorResponse response, final Exception innerException)
    {
        // The detail message is the text of the error list, so response and its errors must be
        // non-null here.
        super(response.errors.toString());

        this.response = response;
        this.innerException = innerException;
    }

    public static SmfErrorException getException(
            final int code,
            final String description,
            final String message,
            final String reason)
    {
        // The message is passed as both the message and the system message, and there is no inner
        // exception.
        final List<SmfError> errors = Arrays.asList(new SmfError(code, description, message, message, reason));
        final ErrorResponse errorResponse = new ErrorResponse(errors);

        return new SmfErrorException(errorResponse);
    }

    // exception for a null subscriber response
    public static SmfErrorException getNullSubscriberErrorException()
    {
        // The result has code 9, message NULL_SUBSCRIBER_MESSAGE and reason
        // NULL_SUBSCRIBER_SYSTEM_CODE, so reason carries the "MOB_ERR-500" system code.
        return getException(9, null, SmfError.NULL_SUBSCRIBER_MESSAGE, SmfError.NULL_SUBSCRIBER_SYSTEM_CODE);
    }

    // simulates an error from get feature call
    public static SmfErrorException getSimulateFeatureInfoErrorException()
    {
        return getTestException(SIMULATE_GET_FEATURE_FAILURE_MESSAGE, SIMULATE_GET_FEATURE_FAILURE_CODE);
    }

    public static SmfErrorException getTestException(final String message, final int code)
    {
        // The fixed placeholder "testSystemCode" becomes the entry's reason.
        final List<SmfError> errors = Arrays.asList(new SmfError(code, "testFriendlyDescription", message,
                "testSystemMessage", "testSystemCode"));
        final ErrorResponse errorResponse = new ErrorResponse(errors);

        return new SmfErrorException(errorResponse);
    }

    public ErrorResponse getErrorResponse()
    {
        return this.response;
    }

    public Exception getInnerException()
    {
        return this.innerException;
    }

    /**
     * Checked in order: the inner exception's text, then the error list, then the plain message,
     * then the bare class name.
     */
    @Override
    public String toString()
    {
        if (this.innerException != null)
        {
            return this.innerException.toString();
        }

        if (this.response != null)
        {
            return this.response.errors.toString();
        }

        if (this.getMessage() != null)
        {
            return TextBuilders.newStringBuilder("SmfErrorException").
                    append(" ").
                    append("message=").
                    append(this.getMessage()).
                    toString();
        }

        return "SmfErrorException";
    }

    /**
     * The response and inner exception stay null, so toString falls through to the message branch.
     */
    public SmfErrorException(final String message)
    {
        super(message);
    }

    public SmfErrorException(final ErrorResponse errorResponse)
    {
        this(errorResponse, null);
    }

    /**
     * This constructor calls no superclass message constructor, so getMessage returns null and
     * toString prints the one-entry error list instead.
     */
    public SmfErrorException(final SmfError smfError)
    {
        final List<SmfError> errors = Arrays.asList(smfError);

        this.response = new ErrorResponse(errors);
    }

}
