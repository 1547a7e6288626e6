package com.valsaro.pr.connectionsdk.sdk;

/**
 * Outcome of one request: the HTTP status, the body on success, the error otherwise.
 */
public class NetworkResponse {

    public final int httpReturnCode;
    public Object data;
    public NetworkError error;

    public NetworkResponse(int httpReturnCode) {
        this.httpReturnCode = httpReturnCode;
    }

    public boolean isSuccess() {
        return error == null && httpReturnCode >= 200 && httpReturnCode < 300;
    }

    public int getHttpReturnCode() {
        return httpReturnCode;
    }

    public NetworkError getError() {
        return error;
    }

    public static class NetworkError {
        public final String message;

        public NetworkError(String message) {
            this.message = message;
        }

        public String toMsg() {
            return message;
        }
    }
}
