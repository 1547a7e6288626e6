package com.valsaro.datsdk.worker;

import dat.session.response.DatResponse;

import sdk.error.handling.util.ErrorUtils;

import io.reactivex.functions.Function;

public class ErrorMapper implements Function<Throwable, DatResponse> {

    @Override
    public DatResponse apply(Throwable throwable) throws Exception {

        // This wraps the throwable as error data, so the stream goes on as a normal response
        // instead of an error.
        return new DatResponse(ErrorUtils.toErrorData(throwable));
    }
}
