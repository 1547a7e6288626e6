/*
 * Final step of the enrichment worker chain. It logs any error with a fixed message and returns a
 * Failure result, so the worker ends normally instead of erroring.
 */
package com.valsaro.datsdk.network.details;

import androidx.work.ListenableWorker;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.functions.Function;

public class TokenErrorHandler implements Function<Throwable, ListenableWorker.Result> {

    @Override
    public ListenableWorker.Result apply(Throwable throwable) throws Exception {

        String errorMessage = "error getting the enrichment dat token...";

        AsdkLog.e(throwable, errorMessage);

        return new ListenableWorker.Result.Failure();
    }
}
