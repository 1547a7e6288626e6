/*
 * Sets up a WorkManager loop that alternates between unmetered and metered networks. init checks
 * its arguments, stores the worker class name and unique name in the input data, and enqueues a
 * WifiWorker that needs an unmetered network, under "WIFI_NAME_" plus the worker name. When that
 * runs, doWork enqueues the stored RanWorker or RanRxWorker subclass under the bare worker name,
 * now needing a metered network. Those base classes call init again, so each side enqueues the
 * other.
 */
package com.valsaro.datsdk.network;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.Keep;
import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import exception.factory.ExceptionFactory;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class WifiWorker extends Worker {

    public WifiWorker(Context context, WorkerParameters params){
        super(context,params);
    }
    /**
     * Enqueue a job for deferrable execution.
     * @param ctx application context to enable workmanager
     * @param workerName workername
     * @param theClass worker class
     * @param data data
     */
    @Keep
    public static void init(Context ctx, String workerName, Class<? extends ListenableWorker> theClass, Data data) throws ASDKException{
        AsdkLog.d("Initializing WifiWorker's class register when Wifi connection is detected");

        // The null context is rejected first because both getSystemService and
        // WorkManager.getInstance need it.
        if (ctx == null) {
            throw ExceptionFactory.getInstance().createCustomException(ExceptionCode.MISSING_APPLICATION_CONTEXT, "WorkerManager needs application context");
        } else {
            UiModeManager uiModeManager = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
            // On a device in TV mode the method returns without enqueueing anything and without an
            // exception, so callers cannot tell that nothing was scheduled.
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION){
                return;
            }
        }

        if(workerName == null || workerName.isEmpty()){
            throw ExceptionFactory.getInstance().createCustomException(ExceptionCode.INVALID_ARGUMENTS, "Valid name must be specified");
        }

        if (theClass == null) {
            throw ExceptionFactory.getInstance().createCustomException(ExceptionCode.INVALID_ARGUMENTS, "Class must be passed as argument");
        }

        // asSubclass throws ClassCastException when the class is not a subtype. The nested tries
        // therefore accept a subclass of either RanWorker or RanRxWorker and reject anything else,
        // such as a plain Worker.
        try {
            theClass.asSubclass(RanWorker.class);
        } catch (ClassCastException e) {
            try{
                theClass.asSubclass(RanRxWorker.class);
            } catch (ClassCastException classCastException) {
                throw ExceptionFactory.getInstance().createCustomException(ExceptionCode.INVALID_ARGUMENTS, "Class must be child of RanWorker class of RanRxWorker class");
            }
        }

        Data.Builder oneTimeBuilder = new Data.Builder();
        // The stored name is later passed to Class.forName in doWork, RanWorker.doWork and
        // RanRxWorker.createWork.
        String className = theClass.getCanonicalName();
        oneTimeBuilder.putString("RAN_CLASS_WORKER_KEY_NAME", className);
        oneTimeBuilder.putString("RAN_WORKER_KEY_NAME", workerName);
        // The caller's entries are added after the two reserved keys. A caller value under
        // RAN_CLASS_WORKER_KEY_NAME or RAN_WORKER_KEY_NAME therefore replaces the one set above.
        if (!(data == null)) oneTimeBuilder.putAll(data.getKeyValueMap());
        Data input = oneTimeBuilder.build();

        WorkManager workManager = WorkManager.getInstance(ctx);

        // wifi constraints
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.UNMETERED);
        Constraints constraints = constraintsBuilder.build();

        //setup a OneTimeWorkRequest instance to enqueue a background unique job
        OneTimeWorkRequest.Builder workRequestBuilderA = new OneTimeWorkRequest.Builder(WifiWorker.class);
        workRequestBuilderA.setInputData(input);
        workRequestBuilderA.setConstraints(constraints);
        // The request is enqueued below with REPLACE under "WIFI_NAME_" plus workerName, so a
        // second init with the same name cancels the pending WifiWorker and keeps only the newest.
        // The prefix keeps this name apart from the RAN worker's unique name.
        OneTimeWorkRequest request = workRequestBuilderA.build();
        // Enqueue the work into a unique job given the name
        workManager.enqueueUniqueWork("WIFI_NAME_" + workerName, ExistingWorkPolicy.REPLACE, request);
        UUID ranID = request.getId();
    }

    /**
     * Enqueue a job for deferrable execution.
     * @param ctx application context to enable workmanager
     * @param workerName workername
     * @param theClass class
     */
    @Keep
    public static void init(Context ctx, String workerName, Class<? extends ListenableWorker> theClass) throws ASDKException {
        AsdkLog.d("initializing the register of WifiWorker class when Wifi connection is detected without params");
        // Passes null data, so the enqueued input holds only the class name and the worker name.
        init(ctx, workerName, theClass, null);
    }

    @Override
    public Result doWork() {

        AsdkLog.d("Wifi connection detected... ");

        Data data = getInputData();
        // Reads the two keys written by init.
        String ranWorkerClassName = data.getString("RAN_CLASS_WORKER_KEY_NAME");
        String ranWorkerName = data.getString("RAN_WORKER_KEY_NAME");
        AsdkLog.d("Registering %s class with worker name: %s when LTE/RAN connection is detected", ranWorkerClassName, ranWorkerName);

        try {
            // If the stored class cannot be loaded, the work ends as Failure instead of Retry.
            // Nothing is enqueued, so the loop stops until init is called again.
            Class ranWorkerClass = Class.forName(ranWorkerClassName);
            WorkManager workManager = WorkManager.getInstance(getApplicationContext());

            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            constraintsBuilder.setRequiredNetworkType(NetworkType.METERED);
            Constraints constraints = constraintsBuilder.build();

            OneTimeWorkRequest.Builder workRequestBuilderA = new OneTimeWorkRequest.Builder(ranWorkerClass);

            // Passing the same input data on lets the RAN worker read back the class and worker
            // names and call init with them.
            workRequestBuilderA.setInputData(data);
            workRequestBuilderA.setConstraints(constraints);

            // The backoff applies when the RAN worker returns Retry, as RanRxWorker does below
            // Android O without a mobile network. WorkManager then waits about 10 s, then 20 s,
            // then 40 s, doubling each time.
            OneTimeWorkRequest workManagerRequest = workRequestBuilderA.setBackoffCriteria
                    (BackoffPolicy.EXPONENTIAL, 10000L, TimeUnit.MILLISECONDS).build();

            // The RAN job is enqueued under the bare worker name with REPLACE, so a pending RAN
            // job with the same name is cancelled.
            workManager.enqueueUniqueWork(
                    ranWorkerName, ExistingWorkPolicy.REPLACE, workManagerRequest);
            UUID ranID = workManagerRequest.getId();

        } catch (ClassNotFoundException e){
            AsdkLog.e(e.getMessage());
            return new Result.Failure();
        }

        // Success here only means the RAN job was enqueued. The WifiWorker's own part of the cycle
        // is then finished.
        return new Result.Success();
    }
}
