package com.velledex.utilities.exceptions;

/**
 * Checked exception for an add that finds its item already there.
 */
public class AlreadyExistsException extends Exception
{
    private static final long serialVersionUID = 1L;

    public AlreadyExistsException()
    {
        super();
    }

    public AlreadyExistsException(String detailMessage)
    {
        super(detailMessage);
    }
}
