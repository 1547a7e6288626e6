/*
 * Checks how long the current DAT has left and enqueues RefreshDatRxWorker when it is close to
 * expiry. It reads CurrentDat and DatType from its input, computes the seconds left and compares
 * them with the configured threshold in hours. The refresh runs as unique one-time work that needs
 * a network, named per DAT type and carrying the same input data. The worker returns success on
 * every path, including the enqueue.
 */
package com.valsaro.datsdk;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import f.g.b.request.ApiConfigKeys;
import app.util.ChartRenderer;

public class RefreshDatTokenWorker extends Worker {

    public RefreshDatTokenWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        AsdkLog.d("RefreshDatWorker: Dat Refresh Work Started");
        String datToken = getInputData().getString("CurrentDat");
        // Stays 0 if parsing throws, and 0 is never above a non-negative threshold, so a failed
        // parse goes on to the refresh.
        long expiryInSeconds = 0;
        try {
            expiryInSeconds = ChartRenderer.getSecondsUntilExpiry(datToken);
        } catch (ASDKException e) {
            AsdkLog.e(e);
        }

        // Defaults to 0 when the input has no DatType.
        int datType = getInputData().getInt("DatType", 0);
        AsdkLog.d("RefreshDatWorker : %s expires in %s ", ChartRenderer.datTypeName(datType), ChartRenderer.formatDuration(expiryInSeconds));

        // Refresh only when the token expires within the configured number of hours.
        if (expiryInSeconds > ApiConfigKeys.datRefreshThresholdHours * 3600L) {
            // With a 2-hour threshold the limit is 7200 s, so a token with 10000 s left returns
            // here and one with 5000 s left goes on to enqueue.
            return Result.success();
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(RefreshDatRxWorker.class)
                .setInputData(getInputData())
                .setConstraints(constraints)
                .build();
        // REPLACE with a name built from datType cancels a pending request for the same type and
        // leaves other types' requests alone.
        WorkManagerImpl.getInstance(getApplicationContext()).enqueueUniqueWork(ChartRenderer.withDatType("OneTimeDatRequest", datType),
                ExistingWorkPolicy.REPLACE, workRequest);

        AsdkLog.d("RefreshDatWorker : enqueued the OneTimeWorkRequest of " + RefreshDatRxWorker.class.getSimpleName());

        // Returns success even after enqueueing, because the refresh outcome belongs to
        // RefreshDatRxWorker.
        return Result.success();
    }
}
