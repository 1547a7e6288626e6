package com.velledex.common.billing.provider.dish.schema;

/**
 * The VAS/DLP reply to a failed subscriber validation.
 */
public class ErrorValidateJsonFields
{
    public String code;
    public String message;
}
