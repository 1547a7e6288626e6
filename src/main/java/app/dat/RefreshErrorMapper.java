package app.dat;

import androidx.work.ListenableWorker;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.functions.Function;

/**
 * The Error mapper for the Refresh Dat call. Logs the error and maps it to a failure result.
 *
 */
public class RefreshErrorMapper implements Function<Throwable, ListenableWorker.Result> {
    @Override
    public ListenableWorker.Result apply(Throwable throwable) throws Exception {
        AsdkLog.e("RefreshDatWorker: " + throwable.getMessage());
        // Every error becomes a failure, so WorkManager does not retry the work.
        return new ListenableWorker.Result.Failure();
    }
}
