/*
 * Checked exception that carries a parsed validation-error body for callers to read back through
 * its getter and setter.
 */
package com.velledex.common.billing.provider.dish;

import com.velledex.common.billing.provider.dish.schema.ErrorValidateJsonFields;

/**
 * No message is passed to the superclass, so getMessage returns null and callers must read the
 * details through getErrorValidate.
 */
public class VasErrorValidateException
    extends Exception
{
    private ErrorValidateJsonFields errorValidateJsonFields;

    public VasErrorValidateException(final ErrorValidateJsonFields errorValidateJsonFields)
    {
        this.errorValidateJsonFields = errorValidateJsonFields;
    }

    public ErrorValidateJsonFields getErrorValidate()
    {
        return this.errorValidateJsonFields;
    }

    public void setErrorValidate(final ErrorValidateJsonFields errorValidate)
    {
        this.errorValidateJsonFields = errorValidate;
    }

}
