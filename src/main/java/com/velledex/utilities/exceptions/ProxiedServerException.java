package com.velledex.utilities.exceptions;

/**
 * An error status from the origin server behind the data compression proxy, not from the proxy itself.
 */
public class ProxiedServerException extends DataCompressionProxyException
{
    private static final long serialVersionUID = 1L;

    public ProxiedServerException(String detailMessage, int status)
    {
        super(detailMessage, status);
    }
}
