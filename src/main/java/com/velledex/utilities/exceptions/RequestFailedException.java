/*
 * A checked exception for a failed request. Besides the log message and cause, it carries a
 * user-facing display message and three flags: whether to retry, whether a save conflict occurred,
 * and whether manual resolution is needed. The constructors set every field once, and getters read
 * them.
 */
package com.velledex.utilities.exceptions;

public class RequestFailedException extends Exception
{
    private static final long serialVersionUID = 845969371862485768L;
    
    /**
     * These defaults never survive, since both constructors end in the six-argument one, which
     * assigns all four fields.
     */
    private boolean _retryRequest = false;
    private boolean _isSaveConflict = false;
    private boolean _needsManualResolution = false;
    private String _displayMsg;

    /**
     * The ntwrkError argument becomes the retry flag, and the cause is left null.
     */
    public RequestFailedException(String msg, String displayMsg, boolean ntwrkError, boolean isSaveConflict, boolean needsManualResolution)
    {
        this(msg, displayMsg, null, ntwrkError, isSaveConflict, needsManualResolution);
    }

    public String getDisplayMessage()
    {
        return _displayMsg;
    }

    public boolean getIsSaveConflict()
    {
        return _isSaveConflict;
    }

    public boolean getRetryRequest()
    {
        return _retryRequest;
    }

    public boolean needsManualResolution()
    {
        return _needsManualResolution;
    }

    public RequestFailedException(String msg, String displayMsg, Throwable t, boolean retryRequest, boolean isSaveConflict, boolean needsManualResolution)
    {
        // msg goes to getMessage, while displayMsg is kept apart for getDisplayMessage.
        super(msg, t);
        _retryRequest = retryRequest;
        _displayMsg = displayMsg;
        _isSaveConflict = isSaveConflict;
        _needsManualResolution = needsManualResolution;
    }
}
