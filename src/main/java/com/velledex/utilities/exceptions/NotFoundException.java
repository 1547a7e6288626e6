/*
 * A checked exception for a failed lookup, thrown by UIFeature and FileAssociations; its four
 * constructors pass the message and cause straight to Exception.
 */
package com.velledex.utilities.exceptions;

public class NotFoundException extends Exception
{
    private static final long serialVersionUID = -1972257933866698722L;

    public NotFoundException()
    {
        super();
    }

    public NotFoundException(String detailMessage)
    {
        super(detailMessage);
    }

    public NotFoundException(Throwable throwable)
    {
        super(throwable);
    }

    public NotFoundException(String detailMessage,
                             Throwable throwable)
    {
        super(detailMessage, throwable);
    }

}
