package com.velledex.utilities.exceptions;

/**
 * Checked exception for a configuration that does not fit the request it is applied to.
 */
public class ConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String detailMessage)
    {
        super(detailMessage);
    }

    public ConfigurationException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }
}
