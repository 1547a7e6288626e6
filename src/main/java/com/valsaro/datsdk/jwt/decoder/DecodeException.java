package com.valsaro.datsdk.jwt.decoder;

/**
 * A JWT that cannot be decoded.
 */
public class DecodeException extends RuntimeException {

    public DecodeException(String message) {
        super(message);
    }
}
