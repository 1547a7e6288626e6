/*
 * Maps any DatResponse, including one ErrorMapper built from an error, to a Success result with no
 * output data.
 */
package com.valsaro.datsdk.worker;

import androidx.work.ListenableWorker;

import dat.session.response.DatResponse;

import io.reactivex.functions.Function;

public class SuccessMapper implements Function<DatResponse, ListenableWorker.Result> {

    @Override
    public ListenableWorker.Result apply(DatResponse datResponse) throws Exception {

        return new ListenableWorker.Result.Success();
    }
}
