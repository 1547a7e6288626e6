/*
 * Maps a successful DatResponse to a worker Success result whose output Data carries the token
 * under the key enrichment_dat_token.
 */
package com.valsaro.datsdk.network.details;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import dat.session.response.DatResponse;

import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.Map;

public class OutputDataMapper implements Function<DatResponse, ListenableWorker.Result> {

    @Override
    public ListenableWorker.Result apply(DatResponse datResponse) throws Exception {

        Map<String, Object> outputMap = new HashMap<>();
        outputMap.put("enrichment_dat_token", datResponse.datToken);

        // The serialization below is run only for its size check, and its bytes are discarded. An
        // oversized token makes apply throw, and the worker then reports Failure.
        Data data = new Data(outputMap);
        // throws if the output data is too large
        Data.toByteArrayInternalV1(data);

        return new ListenableWorker.Result.Success(data);

    }
}
