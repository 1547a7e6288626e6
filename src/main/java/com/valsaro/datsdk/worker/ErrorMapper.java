/*
 * Turns an error from a DAT stream into a DatResponse built from ChartRenderer.toAsdkException, so
 * the stream emits a value instead of failing.
 */
package com.valsaro.datsdk.worker;

import dat.session.response.DatResponse;

import app.util.ChartRenderer;

import io.reactivex.functions.Function;

public class ErrorMapper implements Function<Throwable, DatResponse> {

    @Override
    public DatResponse apply(Throwable throwable) throws Exception {

        return new DatResponse(ChartRenderer.toAsdkException(throwable));
    }
}
