/*
 * WorkManager RxWorker that runs the DAT refresh enqueued by RefreshDatTokenWorker. createWork
 * chains DatSdkInstanceSubscriber, RefreshDatTokenFunction and RefreshResultMapper into one Single
 * of Result. RefreshErrorMapper turns any error into a Result value, so the Single emits an
 * outcome instead of failing. The work runs on a scheduler built from the worker's background
 * executor.
 */
package com.valsaro.datsdk;

import android.content.Context;

import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import app.dat.DatSdkInstanceSubscriber;
import app.dat.RefreshDatTokenFunction;
import app.dat.RefreshErrorMapper;
import app.dat.RefreshResultMapper;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class RefreshDatRxWorker extends RxWorker {

    public RefreshDatRxWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Single<Result> createWork() {

        // The seeded success only starts the chain; apply ignores it. Each step receives the
        // RefreshTask so it can reach this worker.
        return Single.just(Result.success()).flatMap(new RefreshTask() {
            @Override
            public SingleSource<Result> apply(Result result) throws Exception {
                return Single.create(new DatSdkInstanceSubscriber(this))
                        .flatMap(new RefreshDatTokenFunction(this))
                        .map(new RefreshResultMapper(this))
                        .onErrorReturn(new RefreshErrorMapper());
            }
        });
    }

    @Override
    public Scheduler getBackgroundScheduler() {
        AsdkLog.d("RefreshDatWorker: getBackgroundScheduler Called");
        // Runs createWork on WorkManager's background executor and logs each call.
        return Schedulers.from(getBackgroundExecutor());
    }

    /**
     * The refresh of one run: reaches the worker (its input data) from the steps it hands itself to.
     */
    public abstract class RefreshTask implements Function<Result, SingleSource<Result>> {
        /**
         * Both fields point to the same enclosing worker.
         */
        public final RefreshDatRxWorker refreshWorker = RefreshDatRxWorker.this;
        public final RefreshDatRxWorker rxWorker = RefreshDatRxWorker.this;
    }
}
