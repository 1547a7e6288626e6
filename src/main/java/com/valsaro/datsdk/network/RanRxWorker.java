/*
 * Base for RxJava RAN jobs. createWork re-registers the WifiWorker using the class and worker
 * names in its input data and turns the outcome into a Result. It then either returns Retry
 * directly or hands off to the subclass's doNextWork, whose Single becomes the final result.
 */
package com.valsaro.datsdk.network;

import android.content.Context;
import android.os.Build;

import androidx.work.ListenableWorker;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import app.util.ChartRenderer;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import androidx.work.Data;

import io.reactivex.Single;
import io.reactivex.functions.Function;

public abstract class RanRxWorker extends RxWorker {

    public RanRxWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Single<Result> createWork() {
        AsdkLog.d("LTE/RAN connection is detected, launching the custom rx job...and WifiWorker register");
        AsdkLog.d("Registering WifiWorker when any Wifi connection is detected");
        Result result;
        Data data = getInputData();
        // This key is written by WifiWorker.init and passed on unchanged by WifiWorker.doWork.
        String className = data.getString("RAN_CLASS_WORKER_KEY_NAME");

        try {
            // Below Android O both checks must pass, otherwise the work is retried
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    || ChartRenderer.isNetworkAvailable(getApplicationContext()) && ChartRenderer.isMobileNetwork(getApplicationContext())) {
                        // The || short-circuits, so from Android O on the ChartRenderer checks are
                        // never called.
                        Class<?> clazz = Class.forName(className);
                        WifiWorker.init(getApplicationContext(), data.getString("RAN_WORKER_KEY_NAME"),
                                (Class<? extends ListenableWorker>) clazz, getInputData());
                        result = new Result.Success();
            } else {
                result = new Result.Retry();
            }
        } catch (ClassNotFoundException | ASDKException e) {
            AsdkLog.e(e, "Check the params in WifiWorker.init method");
            // A missing class, or an ASDKException from init's argument checks, ends as Failure
            // here. That value is later replaced by the result of doNextWork.
            result = new Result.Failure();
        }

        // Runs the custom job unless a retry was requested
        return Single.just(result).flatMap(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                Result oldResult = (Result) o;
                // The check uses equals against a fresh Retry, not identity. A Retry is emitted as
                // is, so WorkManager reschedules with the backoff set in WifiWorker.doWork: 10 s,
                // then doubling.
                return oldResult.equals(new Result.Retry()) ? Single.just(oldResult) : doNextWork();
            }
        });
    }

    /**
     * Work Manager's callback where to execute the custom job
     * @return the result of the custom job
     */
    public abstract Single<Result> doNextWork();
}
