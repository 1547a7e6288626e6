package com.velledex.common.billing.provider.dish.schema;

/**
 * The VAS/DLP error reply: {"error": {"code": ..., "message": ...}}.
 */
public class ErrorResponseJsonFields
{
    public static class Error
    {
        public String code;
        public String message;
    }

    public Error error;
}
