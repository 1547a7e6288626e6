/*
 * IOException that carries the HTTP status code of a response treated as not OK. Its four
 * constructors mirror IOException's message and cause forms, and each stores the code for
 * getHttpCode.
 */
package com.velledex.web.http;

import java.io.IOException;

public class NotOkHttpResponseException extends IOException {

    private static final long serialVersionUID = 1L;
    /**
     * Set once by every constructor and never changed.
     */
    private final int httpCode;

    public NotOkHttpResponseException(final int httpCode) {
        super();
        this.httpCode = httpCode;
    }

    public NotOkHttpResponseException(final int httpCode, final String message, final Throwable cause) {
        super(message, cause);
        this.httpCode = httpCode;
    }

    public NotOkHttpResponseException(final int httpCode, final String message) {
        super(message);
        this.httpCode = httpCode;
    }

    public NotOkHttpResponseException(final int httpCode, final Throwable cause) {
        super(cause);
        this.httpCode = httpCode;
    }

    public int getHttpCode() {
        return httpCode;
    }

}
