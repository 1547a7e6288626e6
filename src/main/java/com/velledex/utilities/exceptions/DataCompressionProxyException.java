package com.velledex.utilities.exceptions;

/**
 * A failure of the data compression proxy, with the HTTP status it answered (-1 when it gave none).
 */
public class DataCompressionProxyException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int status;

    public DataCompressionProxyException(String detailMessage, int status)
    {
        super(detailMessage);
        this.status = status;
    }

    public DataCompressionProxyException(String detailMessage, int status, Throwable throwable)
    {
        super(detailMessage, throwable);
        this.status = status;
    }

    public int getStatus()
    {
        return status;
    }
}
