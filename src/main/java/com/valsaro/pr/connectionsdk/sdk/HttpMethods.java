package com.valsaro.pr.connectionsdk.sdk;

/**
 * HTTP methods of the SDK's requests.
 */
public enum HttpMethods {
    POST
}
