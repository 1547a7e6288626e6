/*
 * Checked exception that carries a parsed error-response body and builds its message from that
 * body's error code and message on each call.
 */
package com.velledex.common.billing.provider.dish;

import com.velledex.common.billing.provider.dish.schema.ErrorResponseJsonFields;

import app.util.text.TextBuilders;

public class VasErrorResponseException
    extends Exception
{
    private ErrorResponseJsonFields errorResponse;

    public VasErrorResponseException(final ErrorResponseJsonFields errorResponse)
    {
        this.errorResponse = errorResponse;
    }

    public ErrorResponseJsonFields getErrorResponse()
    {
        return this.errorResponse;
    }

    @Override
    public String getMessage()
    {
        // Built on each call from the current response, so a later setErrorResponse changes the
        // text; the response and its error object must both be non-null here because both are
        // dereferenced.
        return TextBuilders.newStringBuilder("VasErrorResponseException: ")
            .append("code= ").append(this.errorResponse.error.code)
            .append(", message= ").append(this.errorResponse.error.message)
            .toString();
    }

    public void setErrorResponse(final ErrorResponseJsonFields errorResponse)
    {
        this.errorResponse = errorResponse;
    }
}
