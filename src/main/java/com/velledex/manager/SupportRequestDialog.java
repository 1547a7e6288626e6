package com.velledex.manager;

/**
 * The support request screen's shared outcome type (PostResult: how posting a report ended).
 */
public class SupportRequestDialog {

    public enum PostResult {
        SUCCESS,
        ASYNC,
        INPROGRESS,
        FAILURE,
        TIMEOUT
    }
}
