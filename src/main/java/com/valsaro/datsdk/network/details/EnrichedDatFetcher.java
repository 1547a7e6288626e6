/*
 * Wraps the enriched-DAT stream of a DatSdkAgent as a Single; EnrichmentDatRxWorker uses it as the
 * flatMap step of its chain.
 */
package com.valsaro.datsdk.network.details;

import com.valsaro.datsdk.DatSdkAgent;

import dat.session.response.DatResponse;

import io.reactivex.Single;
import io.reactivex.functions.Function;

public class EnrichedDatFetcher implements Function<DatSdkAgent, Single<DatResponse>> {

    @Override
    public Single<DatResponse> apply(DatSdkAgent datSdkAgent) throws Exception {

        // firstOrError keeps only the first response, and an empty stream fails with an error.
        return datSdkAgent.getEnrichedDat().firstOrError();
    }
}
