package com.velledex.cache.config;

import app.util.text.TextBuilders;

/**
 * Cache configuration types shared by the request handlers (CannedResponse: the canned reply
 * files served in place of a page).
 */
public class Configuration
{
public enum CannedResponse
{
    CANNED_RESPONSE_NOTAUTHORIZED("NotAuthorized"),
    CANNED_RESPONSE_NOTFOUND("NotFound"),
    CANNED_RESPONSE_REQUESTQUEUED("RequestQueued"),
    CANNED_RESPONSE_QUEUEREQUESTFAILED("QueueRequestFailed"),
    CANNED_RESPONSE_GOBACK("GoBack");

    /**
     * Each constant's file name is this prefix plus its suffix, e.g. "CannedResponse_NotFound".
     */
    public static final String CANNED_RESPONSE_FILENAME_PREFIX = "CannedResponse_";

    /**
     * Case-insensitive prefix test. A null fileName throws NullPointerException.
     */
    public static boolean isCannedResponse(String fileName)
    {
        return fileName.toUpperCase().startsWith(CANNED_RESPONSE_FILENAME_PREFIX.toUpperCase());
    }

    private final String _fileName;

    CannedResponse(String fileName)
    {
        _fileName = TextBuilders.concatTwo(CANNED_RESPONSE_FILENAME_PREFIX, fileName);
    }

    public String getFileName()
    {
        return _fileName;
    }
}
}
