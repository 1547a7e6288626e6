package f.g.b.rx;

import android.net.ConnectivityManager;
import android.os.SystemClock;

import f.g.b.network.NetworkMonitor;
import exception.factory.ExceptionFactory;

import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.disposables.Disposable;

import sntp.sync.NetworkCheckConsumer;
import sntp.sync.SubscriptionDisposer;

import java.util.TimerTask;

/**
 * A thread task to synchronize various network time parameters between
 * local and server
 *
 */
public class NtpSyncTask extends TimerTask {

    /**
     * The current network time
     */
    public final NetworkTime networkTime;

    /**
     * The time in millis at the moment of task scheduling
     */
    public final long startMillis;

    /**
     * Public Constructor
     *
     * @param networkTime The instance
     * @param startMillis
     */
    public NtpSyncTask(NetworkTime networkTime, long startMillis) {
        this.networkTime = networkTime;
        this.startMillis = startMillis;
    }

    /**
     * Fetches the remote time when the stored time is out of date
     */
    @Override
    public void run() {
        // Whole seconds since scheduling; it is only logged.
        long spaceBetween = ((System.currentTimeMillis() - startMillis) / 1000);
        AsdkLog.v("spaceBetween: %d", spaceBetween);
        NetworkTime time = this.networkTime;
        // Locks the shared NetworkTime so that its disposable and the resync are not raced by
        // other tasks.
        synchronized (time) {
            AsdkLog.v("making the remote call -> captureRemoteTime()");
            AsdkLog.v("callGap() -> checking device boot difference...");
            // Resync only when the stored elapsed realtime differs from the current one
            if (Math.abs(time.prefs.getTimeInfo().timeReference - SystemClock.elapsedRealtime()) >= 20L) {
                try {
                    NetworkMonitor monitor = NetworkMonitor.getInstance(time.context);
                    if (!monitor.isNetworkAvailable()) {
                        ConnectivityManager.NetworkCallback callback = time.networkCallback;
                        AsdkLog.v("registerNetworkCallback");
                        // Registers the callback before throwing, so a later return of the network
                        // can restart the sync.
                        monitor.connectivityManager.registerNetworkCallback(monitor.networkRequest, callback);
                        ExceptionFactory factory = ExceptionFactory.getInstance();
                        ExceptionCode code = ExceptionCode.NO_NETWORK;
                        throw factory.createCustomException(code, code.getErrorDescription());
                    }
                    AsdkLog.v("call sntpClient -> fetchNetworkTime()");
                    time.disposable = time.getTimeObservable().subscribe(new NetworkCheckConsumer(time), new SubscriptionDisposer(time));
                } catch (Exception e) {
                    Disposable disposable = time.disposable;
                    if (disposable != null && !disposable.isDisposed()) {
                        time.disposable.dispose();
                    }
                    // Any earlier subscription is disposed and cleared, so the next run starts
                    // afresh.
                    time.disposable = null;
                    AsdkLog.e(e);
                }
            }
        }
    }
}
