package com.velledex.utilities.exceptions;

/**
 * Thrown when an Android runtime permission that a call needs has not been granted.
 */
public class MissingPermissionException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String missingPermission;

    public MissingPermissionException(String missingPermission)
    {
        this("Missing " + missingPermission, missingPermission);
    }

    public MissingPermissionException(String detailMessage, String missingPermission)
    {
        super(detailMessage);
        this.missingPermission = missingPermission;
    }

    public String getMissingPermission()
    {
        return missingPermission;
    }
}
