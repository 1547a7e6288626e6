/*
 * Keeps one shared instance that gets the time from an SNTP host, saves it in NetworkTimePrefs,
 * and later works out the current time from the saved pair of synced time and elapsed-realtime
 * reference. Creating the instance starts a background fetch right away. fetchTime either saves
 * the device clock, when network time is off, or builds a retrying query that saves each non-zero
 * result. Every error it gives ends up as a TimeInfo carrying that error. When a failed query
 * meets no network, networkCallback is registered; on the first available network it schedules a
 * sync task three seconds later and unregisters itself.
 */
package com.valsaro.commonssdk.ntp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.SystemClock;

import androidx.annotation.Keep;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import app.core.util.net.NetUtil;

import exception.factory.ExceptionFactory;

import f.g.b.network.NetworkMonitor;
import f.g.b.rx.ErrorConsumer;
import f.g.b.rx.NtpSyncTask;
import f.g.b.rx.TimeInfoConsumer;

import sntp.sync.SntpClient;
import sntp.SntpTimeSource;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Timer;
import java.util.concurrent.Callable;

public class NetworkTime {

    /**
     * Static and shared by every getInstance and getInstanceForHost call, so all callers see the
     * same prefs, host and callback state.
     */
    public static NetworkTime instance; // this instance is like a cache
    public Context context;
    public SntpTimeSource sntpClient;
    public NetworkTimePrefs prefs = null;
    public Disposable disposable;
    public String host;
    /**
     * Set to 0 each time networkCallback is registered and raised after onAvailable has acted.
     * Later onAvailable calls for the same registration then return at once.
     */
    public int callbackFiredCount = 0;

    /**
     * Same as getInstanceForHost with a fixed default host.
     */
    public static synchronized NetworkTime getInstance(Context context) throws ASDKException {
        return getInstanceForHost(context, "time.google.com");
    }

    /**
     * Synchronized on the class, so two first calls at once still create a single instance. A null
     * context fails with MISSING_APPLICATION_CONTEXT, checked before the host; an empty host fails
     * with MISSING_INPUT.
     */
    public static synchronized NetworkTime getInstanceForHost(Context context, String host) throws ASDKException {
        ExceptionFactory exceptionFactory = ExceptionFactory.getInstance();
        if (context == null) {
            throw exceptionFactory.createCustomException(ExceptionCode.MISSING_APPLICATION_CONTEXT, "Requires Application Context");
        }

        if (host.isEmpty()) {
            throw exceptionFactory.createCustomException(ExceptionCode.MISSING_INPUT, "host need to be passed as parameter");
        }

        // Only the first call builds the instance and starts a fetch. A later call with a
        // different host only swaps the host used by later queries. It keeps the first context and
        // starts no fetch.
        if(instance == null) {
            instance = new NetworkTime(context, host);
        } else if(!instance.host.equals(host)) {
            instance.host =  host;
        }
        return instance;
    }

    /**
     * prefs is assigned before fetchTime runs because both branches of fetchTime use it.
     * networkCallback is already set, since field initializers run before the constructor body.
     */
    public NetworkTime(Context context, String host) throws ASDKException {
        this.host = host;
        this.sntpClient = new SntpClient();
        this.context = context;
        prefs = NetworkTimePrefs.getInstance();
        // subscribeOn(io) moves the query off the calling thread, so the constructor returns
        // without waiting for the network.
        fetchTime().subscribeOn(Schedulers.io()).subscribe(new TimeInfoConsumer(), new ErrorConsumer());
    }


    /**
     * On the disabled path the device time is saved when this method is called, not when the
     * result is subscribed to. On the network path nothing runs until subscription.
     */
    public final Observable<TimeInfo> fetchTime() {
        try {
            if (!NetUtil.isNetworkTimeEnabled(context)) {
                TimeInfo timeInfo = new TimeInfo(System.currentTimeMillis(), SystemClock.elapsedRealtime(), 0L);
                prefs.saveOrUpdateTimeInfo(timeInfo);
                return Observable.just(timeInfo);
            }
            // Runs once for each subscription. A missing network is raised as NO_NETWORK, so it
            // goes through the same retry and error handling as a failed query. The 5000 is the
            // timeout argument passed to requestTimeInfo.
            Callable<TimeInfo> callable = new Callable<TimeInfo>() {
                @Override
                public TimeInfo call() throws Exception {
                    if (!NetworkMonitor.getInstance(context).isNetworkAvailable()) {
                        throw ExceptionFactory.getInstance().createCustomException(ExceptionCode.NO_NETWORK, ExceptionCode.NO_NETWORK.getErrorDescription());
                    }
                    TimeInfo timeInfo = sntpClient.requestTimeInfo(host, 5000);
                    AsdkLog.v("callable sntpClient.requestTimeInfo(host, TIMEOUT), time: %s", timeInfo != null ? timeInfo : "");
                    return timeInfo;
                }
            };

            // fromCallable defers the call until subscription, so each resubscription made by
            // retryWhen runs a fresh query.
            Observable<TimeInfo> errorHandled = Observable.fromCallable(callable);
            Observable<TimeInfo> network = errorHandled
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io());

            // Only a non-zero time is saved, because zero is the "no time" marker that
            // getCachedTime rejects.
            Observable<TimeInfo> timeObservable = network.retryWhen(new RetryDelayFunction()).doOnNext(new Consumer<TimeInfo>() {
                @Override
                public void accept(TimeInfo timeInfo) throws Exception {
                    if (timeInfo.time != 0) {
                        AsdkLog.v("Time successfully obtained: %s", timeInfo);
                        prefs.saveOrUpdateTimeInfo(timeInfo);
                    }
                }
            }).doOnError(new Consumer<Throwable>() {
                // Reached only by an error that retryWhen passes on. The callback is registered
                // only if the network is down at that moment, and the counter is reset first so
                // onAvailable will act once.
                @Override
                public void accept(Throwable throwable) throws Exception {
                    AsdkLog.e(throwable, "Time is null register broadcast for future update when network available");
                    if (!NetworkMonitor.getInstance(context).isNetworkAvailable()) {
                        callbackFiredCount = 0;
                        NetworkMonitor networkMonitor = NetworkMonitor.getInstance(context);
                        AsdkLog.v("registerNetworkCallback");
                        networkMonitor.connectivityManager.registerNetworkCallback(networkMonitor.networkRequest, networkCallback);
                    }
                }
            });
            // Any remaining error becomes a TimeInfo through TimeErrorMapper, so subscribers get
            // onNext instead of onError.
            return timeObservable.onErrorReturn(new TimeErrorMapper());
        } catch (ASDKException e) {
            // Fallback for an ASDKException thrown while setting up the chain. Its timeReference
            // is 0, it is not saved, and it carries no error.
            AsdkLog.e(e, "the time couldn't be fetched, returning null");
            TimeInfo timeInfo = new TimeInfo(System.currentTimeMillis(), 0L, 0L);
            return Observable.just(timeInfo);
        }
    }

    /**
     * To call this method, the caller should use RxJava
     *
     * @return {@link Observable} {@link TimeInfo} instance if request is successful. Otherwise it returns an instance holding the error
     */
    public Observable<TimeInfo> getTimeObservable() {
        // With saved time, each subscription emits the saved TimeInfo with time replaced by the
        // computed current time and its timeReference unchanged. If getCachedTime throws,
        // Observable.create sends that to onError.
        if (prefs.containsTime()) {
            return Observable.create(new ObservableOnSubscribe<TimeInfo>() {
                @Override
                public void subscribe(ObservableEmitter<TimeInfo> emitter) throws Exception {
                    long currentTime = getCachedTime();
                    TimeInfo timeInfo = prefs.getTimeInfo();
                    timeInfo.time = currentTime;
                    emitter.onNext(timeInfo);
                }
            });
        }
        // With no saved time, this falls through to a fetch; see fetchTime.
        return fetchTime();
    }

    /**
     * Returns the network time calculated from the cached time info
     *
     * @return calculated network time, or the device time when network time is not used
     * @throws ASDKException if no time is available from the cache
     */
    public long getCachedTime() throws ASDKException {
        // When network time is off, the device clock is returned and the saved data is not read.
        if (!NetUtil.isNetworkTimeEnabled(context)) {
            return System.currentTimeMillis();
        }
        AsdkLog.v("getCachedTime -> getCurrentTimeFromNetwork()");
        AsdkLog.v("getCachedTime directly from preferences and calculate current time -> getCachedTime()");
        TimeInfo timeInfo = prefs.getTimeInfo();
        long cachedNtpTime = timeInfo.time;
        long cachedDeviceTimeAtNtpTime = timeInfo.timeReference;
        // A time of 0 means nothing has been synced.
        if (cachedNtpTime == 0L) {
            throw ExceptionFactory.getInstance().createCustomException(ExceptionCode.TIME_NOT_AVAILABLE, "No Time Available from cache");
        } else {
            // Elapsed realtime since the sync is added to the synced time. Example: cached
            // 1,000,000 with reference 50,000 and elapsed now 53,000 gives 1,003,000. A
            // reference larger than the current elapsed value means the device rebooted since the
            // sync, so the cached time cannot be used.
            long elapsedNow = SystemClock.elapsedRealtime();
            if (elapsedNow < cachedDeviceTimeAtNtpTime) {
                throw ExceptionFactory.getInstance().createCustomException(ExceptionCode.TIME_NOT_AVAILABLE, "No Time Available from cache");
            }
            long ntpTime = cachedNtpTime + (elapsedNow - cachedDeviceTimeAtNtpTime);
            return ntpTime;
        }
    }

    /**
     * The current network time, as getCachedTime works it out
     */
    public long currentTime() throws ASDKException {
        // Same result and exceptions as getCachedTime.
        return getCachedTime();
    }

    /**
     * Keep stops code shrinking from removing this method. It blocks the calling thread on the
     * query when nothing is saved. Unlike fetchTime, it does not check the network and saves the
     * result without checking for zero.
     */
    @Keep
    public long getNetworkUpdatedNetworkTime() throws ASDKException {
        //first try to get from cache if possible
        if (prefs.containsTime()) {
            return getCachedTime();
        }
        //Otherwise get the time from the network
        TimeInfo timeInfo =  sntpClient.requestTimeInfo(host, 5000);
        prefs.saveOrUpdateTimeInfo(timeInfo);
        return timeInfo.time;
    }

    /**
     * One callback object is reused for every registration, which is why the counter is needed to
     * tell a new registration apart from extra onAvailable calls.
     */
    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            if(callbackFiredCount > 0) {
                return;
            }
            AsdkLog.v("Network state change -> onAvailable");
            NetworkMonitor networkMonitor = NetworkMonitor.getInstance(context);
            // Availability is checked again through NetworkMonitor before acting. If that check
            // fails, the callback stays registered and the counter stays at 0.
            if (networkMonitor.isNetworkAvailable()) {
                AsdkLog.v("network is available, try to captureTime");
                NetworkTime.this.captureTimeOnNetworkChange();
                AsdkLog.v("unregisterNetworkCallback");
                try {
                    networkMonitor.connectivityManager.unregisterNetworkCallback(this);
                } catch (IllegalArgumentException e) {
                    // the callback was not registered
                }
                // Raised after unregistering, so a call already under way for this registration
                // returns early at the check above.
                callbackFiredCount = callbackFiredCount + 1;
            }
        }
    };


    /**
     * Synchronized on this instance. Each call creates a new Timer with its own thread and runs
     * NtpSyncTask after 3000 ms. The task gets the event time taken here.
     */
    private void captureTimeOnNetworkChange() {
        synchronized (this) {
            AsdkLog.v("making the remote call when network change -> captureTimeOnNetworkChange()");
            long eventTime = System.currentTimeMillis();
            Timer timer = new Timer();
            NtpSyncTask ntpSyncTask = new NtpSyncTask(this, eventTime);
            timer.schedule(ntpSyncTask, 3000);
        }
    }

}
