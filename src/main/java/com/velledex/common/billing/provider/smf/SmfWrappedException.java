/*
 * Checked exception that wraps another exception and reports that exception's text as its own.
 */
package com.velledex.common.billing.provider.smf;

public class SmfWrappedException extends Exception
{

    private Exception innerException;

    public SmfWrappedException(Exception innerException)
    {
        this.innerException = innerException;
    }

    public Exception getInnerException()
    {
        return this.innerException;
    }

    @Override
    public String toString()
    {
        // The inner exception must be non-null, because toString calls it with no check.
        return this.innerException.toString();
    }
}
