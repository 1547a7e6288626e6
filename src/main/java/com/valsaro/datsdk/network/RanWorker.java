/*
 * Base for synchronous RAN jobs. doWork re-registers the WifiWorker using the class and worker
 * names in its input data, then returns whatever the subclass's doCustomWork returns.
 */
package com.valsaro.datsdk.network;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import androidx.work.Data;

public abstract class RanWorker extends Worker {

    public RanWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        AsdkLog.d("LTE/RAN connection is detected, launching the custom job...and WifiWorker register");
        AsdkLog.d("Registering WifiWorker when any Wifi connection is detected");
        Data data = getInputData();
        String className = data.getString("RAN_CLASS_WORKER_KEY_NAME");

        try {
            // If the class is missing or init rejects its arguments, the error is only logged.
            // doCustomWork still runs and its result is returned, so the WifiWorker is not
            // enqueued again.
            Class<?> clazz = Class.forName(className);
            WifiWorker.init(getApplicationContext(), data.getString("RAN_WORKER_KEY_NAME"),
                    (Class<? extends ListenableWorker>) clazz, getInputData());
        } catch (ClassNotFoundException | ASDKException e) {
            AsdkLog.e(e, "Check the params in WifiWorker.init method");
        }

        return doCustomWork();
    }

    /**
     * Work Manager's callback where to execute the custom job
     * @return the result of the custom job
     */
    public abstract Result doCustomWork();

}
