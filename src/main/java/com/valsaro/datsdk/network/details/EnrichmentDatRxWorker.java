/*
 * Background worker that reads trans_id, client_id and environment_id from its input, builds a
 * DatSdkAgent, fetches the enriched token through EnrichedDatFetcher and turns it into the work
 * result with OutputDataMapper. An error anywhere in the chain is converted by TokenErrorHandler
 * into a Failure result. That covers building the agent, the fetch and the size check in the
 * mapper.
 */
package com.valsaro.datsdk.network.details;

import android.content.Context;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.valsaro.datsdk.DatSdkAgent;
import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.datsdk.network.RanRxWorker;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import f.g.b.request.AppConfig;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public class EnrichmentDatRxWorker extends RanRxWorker {

    public EnrichmentDatRxWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public Single<Result> doNextWork() {

        // Building the agent inside Single.create delays the work until subscription and sends its
        // exceptions down the chain as onError.
        return Single.create(new SingleOnSubscribe<DatSdkAgent>() {
            @Override
            public void subscribe(SingleEmitter<DatSdkAgent> emitter) throws Exception {
                try {

                    Data data = getInputData();

                    Context context = getApplicationContext();

                    //set the config at transaction level
                    String transactionId = data.getString("trans_id");
                    // Written to the shared AppConfig instance before the agent is built, so it is
                    // already set when getInstance runs.
                    AppConfig.instance.transactionId = transactionId;
                    // Data.getString returns null for a key that was not supplied, and that null
                    // is passed to getInstance unchanged.
                    String clientId = data.getString("client_id");
                    String envId = data.getString("environment_id");

                    DatSdkAgent datSdkAgent = DatSdkAgentImpl.getInstance(context,
                            envId, clientId, transactionId, false);
                    emitter.onSuccess(datSdkAgent);
                } catch (Exception e) {
                    // The error is logged here and still emitted, so onErrorReturn at the end of
                    // the chain turns it into a Failure.
                    AsdkLog.e(e);
                    emitter.onError(e);
                }
            }
        })
                .flatMap(new EnrichedDatFetcher())
                .map(new OutputDataMapper())
                .onErrorReturn(new TokenErrorHandler());
    }
}
