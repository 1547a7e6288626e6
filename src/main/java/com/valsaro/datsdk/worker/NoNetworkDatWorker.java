/*
 * Worker that reads ENVIRONMENT, CLIENT_ID, TRANS_ID and DAT_TYPE from its input, builds a
 * DatSdkAgent and subscribes to either getLDat or getEnrichedDat. Only the first response is used.
 * An ASDKException while building the agent and a stream error both end in Success: the stream
 * error is first mapped by ErrorMapper, and SuccessMapper then discards the response.
 */
package com.valsaro.datsdk.worker;

import android.content.Context;

import androidx.work.Data;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import com.valsaro.datsdk.DatSdkAgent;
import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import dat.session.response.DatResponse;

import io.reactivex.Observable;
import io.reactivex.Single;

public class NoNetworkDatWorker extends RxWorker {

    public NoNetworkDatWorker(Context applicationContext, WorkerParameters workerParams) {
        super(applicationContext, workerParams);
    }

    @Override
    public Single<Result> createWork() {

        Data data = getInputData();
        //get the config details
        String envId = data.getString("ENVIRONMENT");
        String clientId = data.getString("CLIENT_ID");
        String transId = data.getString("TRANS_ID");
        // A missing DAT_TYPE defaults to 1, which selects getLDat; any other value, such as 2,
        // selects getEnrichedDat.
        int datType = data.getInt("DAT_TYPE", 1);

        DatSdkAgent datSdkAgent;

        try {
            datSdkAgent = DatSdkAgentImpl.getInstance(getApplicationContext(),
                    envId, clientId, transId);
        } catch (ASDKException e) {
            AsdkLog.e(e);

            // A failed agent build is logged but still reported as Success, so WorkManager neither
            // retries this work nor marks it failed.
            return Single.just(new Result.Success());
        }

        //get the dat based on the type
        Observable<DatResponse> observable;
        if(datType == 1) {
            observable = datSdkAgent.getLDat();
        }else
        {
            observable = datSdkAgent.getEnrichedDat();
        }

        // take(1) completes after the first response. ErrorMapper turns an error into a response,
        // so singleOrError fails only when the stream completes without emitting.
        return observable.take(1L).onErrorReturn(new ErrorMapper()).map(new SuccessMapper()).singleOrError();
    }
}
