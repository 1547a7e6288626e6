package com.velledex.manager;

public enum SupportRequestDialog$PostResult {
        SUCCESS,
        ASYNC,
        INPROGRESS,
        FAILURE,
        TIMEOUT
    }
