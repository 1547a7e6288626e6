/*
 * Decides whether a caller gets the stored DAT token, a freshly fetched one, or a DH registration
 * first, and wraps the token with the queued session actions. The constructor validates four
 * inputs, writes three of them into the shared AppConfig singleton and loads the DH key pair.
 * fetchDat then waits for network time, checks connectivity, picks a DatStatus from the stored
 * token and server public key, and branches to makeDhDatCall or makeDatV2Call. Outcomes are
 * recorded through RemReporter under the "dat_token" flow, and a no-network failure enqueues a
 * NoNetworkDatWorker job constrained on network. Subclasses supply only the DAT type and the
 * preference key.
 */
package app.dat;

import android.content.Context;

import androidx.core.util.Pair;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.util.ChartRenderer;
import f.g.b.network.NetworkMonitor;
import f.g.b.request.AppConfig;
import dat.session.response.DatResponse;
import exception.factory.ExceptionFactory;
import app.rem.RemPayload;
import app.rem.RemReporter;

import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.commonssdk.ntp.TimeInfo;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.datsdk.DatStatus;
import com.valsaro.datsdk.utils.DATPrefs;
import com.valsaro.datsdk.worker.NoNetworkDatWorker;
import com.valsaro.environmentsdk.EnvironmentSdkAgent;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.popsigning.CryptoUtils;
import com.valsaro.popsigning.DHKeyPairHelper;
import com.valsaro.popsigning.RsaKeyPairHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The abstract class for DAT Manager. Serves as a base class to fetch the different types of DAT.
 */
public abstract class BaseDatManager {
    // Static retry count, reset whenever a DAT status is dispatched
    public static int retryCount = 0;

    // The pending session actions to be sent to client as part of next refresh
    public List<SessionAction> pendingSessionActions;

    /**
     * Kept from construction and used for the network check, the SIM MSISDN read, every
     * RemReporter call and WorkManager.
     */
    public Context context;
    
    /**
     * Source of the TimeInfo emissions that start fetchDat and both call helpers, and of the
     * cached time stamped on failure records.
     */
    public NetworkTime networkTime;

    /**
     * Holds the token under getDatTokenKey(), the server public key that decides registration, and
     * the SIM MSISDN written on each fetch.
     */
    public DATPrefs prefs;

    public EnvironmentSdkAgent environmentSdkAgent;

    
    /**
     * Schedulers.single() is one shared worker thread; fetchDat moves network-time emissions onto
     * it, so the connectivity check, preference reads and status decision run off the caller's
     * thread.
     */
    public Scheduler computationScheduler = Schedulers.single();
    
    /**
     * Backed by an executor created per instance; makeDatV2Call delivers results on it, so the
     * later steps of a V2 fetch run in order on one thread.
     */
    public Scheduler singleThreadScheduler = Schedulers.from(Executors.newSingleThreadExecutor());

    /**
     * All DAT manager implementations must override this method to provide the corresponding DAT type.
     *
     * @return
     */
    public abstract int getDatType();

    /**
     * Returns the preference key under which the DAT token is stored
     *
     * @return
     */
    public abstract String getDatTokenKey();

    /**
     * The timeout of the DAT calls, in seconds
     */
    public int getTimeout() {
        return 30;
    }

    /**
     * Validates the parameters and stores them in the app config
     *
     * @param context
     */
    public BaseDatManager(Context context, String environment, String clientID, String transactionID) throws ASDKException {
        // Validated before anything is stored, so a failed construction leaves AppConfig
        // untouched.
        if (null == context) {
            throw ExceptionFactory.getInstance().createSystemException(ExceptionCode.NULL_VALUE, "Context is missing");

        }
        // Empty strings are rejected like null, so an environment of "" fails with NULL_VALUE.
        if (null == environment || environment.isEmpty()) {
            throw ExceptionFactory.getInstance().createSystemException(ExceptionCode.NULL_VALUE, "Environment is missing");

        }
        if (null == clientID || clientID.isEmpty()) {
            throw ExceptionFactory.getInstance().createSystemException(ExceptionCode.NULL_VALUE, "Client id is missing");

        }
        if (null == transactionID || transactionID.isEmpty()) {
            throw ExceptionFactory.getInstance().createSystemException(ExceptionCode.NULL_VALUE, "Transaction id is missing");

        }

        this.context = context;
        this.pendingSessionActions = new ArrayList<>();
        // AppConfig.instance is process-wide, so constructing another manager overwrites the
        // environment, client id and transaction id that every manager and the no-network worker
        // input read.
        AppConfig config = AppConfig.instance;
        config.environment = environment;
        config.clientId = clientID;
        config.transactionId = transactionID;
        this.prefs = DATPrefs.getInstance();
        this.networkTime = NetworkTime.getInstance(context);
        // Generating key pair
        DHKeyPairHelper.INSTANCE.getKeyPairFromEncryptedSP();
        this.environmentSdkAgent = EnvironmentSdkImpl.INSTANCE;
    }


    /**
     * Fetches a DAT, reusing the stored one unless it is expired or a refresh is requested
     *
     * @return
     */
    public Observable<DatResponse> fetchDat(boolean isRefresh) {

        // Initial report for the DAT flow, marked as failed until a token is received
        HashMap<String, String> authParams = new HashMap<>();
        // Created per fetch; it is filled and recorded only when the chain fails with a no-network
        // error.
        SessionAction.Builder actionBuilder = new SessionAction.Builder();
        authParams.put("client_id", AppConfig.instance.clientId);
        RemPayload remPayload = new RemPayload();
        remPayload.systemMessage = null;
        remPayload.ssoTtlRemaining = null;
        remPayload.authParams = authParams;
        remPayload.flow = "dat_token";
        // Stored as failed up front; only the success step flips it, so any other ending leaves
        // the report marked failed.
        remPayload.status = "failed";
        remPayload.transID = null;
        remPayload.userMessage = null;
        remPayload.flowComponent = "dat";
        remPayload.failureReason = null;

        // Stored before any network work so the later getReportData("dat_token") lookups in the
        // success and error steps find it.
        RemReporter.storeReport(context, "dat_token", remPayload);
        Observable<TimeInfo> obs;
        // Nothing below runs until NetworkTime emits.
        obs = networkTime.getTimeObservable().observeOn(computationScheduler);
        // Fail early when there is no network
        obs = obs.doOnNext(timeInfo -> {
            // A thrown exception here ends the chain through onError before any token decision is
            // made.
            if(!NetworkMonitor.getInstance(context).isNetworkAvailable())
                throw ExceptionFactory.getInstance().createCustomException(ExceptionCode.NO_NETWORK, ExceptionCode.NO_NETWORK.getErrorDescription()+": Network is not available");
            // A TimeInfo carrying a NoNetworkException counts as offline even when the device
            // reports a network.
            if (null != timeInfo.error && timeInfo.error instanceof CustomException.NoNetworkException) {
                throw ExceptionFactory.getInstance().createCustomException(ExceptionCode.NO_NETWORK, ExceptionCode.NO_NETWORK.getErrorDescription()+": Error in TimeInfo");
            }
            // Refreshes the stored SIM MSISDN on every fetch, before the token decision.
            prefs.writeString("com.valsaro.datsdk_sim_msisdn", ChartRenderer.readSimMsisdn(context));
        });

        return obs.map((Function<TimeInfo, Pair<DatStatus, String>>) timeInfo -> {
            // Token present, not expired, no refresh gives EXIST with that token; token present
            // but expired or refresh requested gives DAT_CALL; no token and no server public key
            // gives DAT_REGISTER; no token but a key gives DAT_CALL.
            String storedDat = prefs.readString(getDatTokenKey(), null);
            if (null != storedDat && !storedDat.isEmpty()) {

                // With isRefresh true a still-valid token is skipped, so a forced refresh of a
                // stored token goes to DAT_CALL.
                if (!ChartRenderer.isTokenExpired(storedDat) && !isRefresh) {
                    AsdkLog.d("Returns existing DAT");
                    return new Pair<>(DatStatus.EXIST, storedDat);
                }
                AsdkLog.d("Existing DAT expired");

            } else {
                // storedDat is reused for the server public key; a missing or empty key routes to
                // the DH registration call.
                storedDat = prefs.readString("com.valsaro.datsdk_server_pub_key", null);
                if (null == storedDat || storedDat.isEmpty()) {
                    return new Pair<>(DatStatus.DAT_REGISTER, "");
                }
            }

            // Fetch a new DAT
            return new Pair<>(DatStatus.DAT_CALL, "");

        }).flatMap((Function<Pair<DatStatus, String>, ObservableSource<String>>) pairRx -> {
            // The reset runs on every dispatch, EXIST included, and is shared by all instances
            // because retryCount is static.
            DatStatus datStatus = pairRx.first;
            // Reset the retry count so as to enable future retries, if failure.
            retryCount = 0;
            switch (datStatus) {
                case EXIST:
                    // EXIST makes no network call and passes the stored token on unchanged.
                    return Observable.just(pairRx.second);
                case DAT_REGISTER:
                    // DAT_REGISTER runs the DH registration flow; DAT_CALL fetches with the RSA
                    // public key as proof-of-possession key.
                    return makeDhDatCall();
                case DAT_CALL:
                    return makeDatV2Call();
                default:
                    return null;
            }

        }).map((Function<String, DatResponse>) datToken -> {
            // Flips the report stored at the start to success, then sends it with the new token.
            RemPayload reportData = RemReporter.getReportData("dat_token");
            reportData.status = "success";
            RemReporter.sendReportForFlow(context, datToken, "dat_token");

            // The pending actions are copied before clearing, so the response keeps its own list
            // while the shared list starts empty for the next refresh.
            DatResponse datResult = new DatResponse(datToken, new ArrayList<>(pendingSessionActions));
            pendingSessionActions.clear();
            return datResult;
        }).doOnError(throwable -> {
            // Only a no-network failure is handled here; other errors pass downstream with the
            // report still marked failed and not sent by this method.
            if (null != throwable && throwable instanceof CustomException.NoNetworkException) {
                AppConfig config = AppConfig.instance;
                int datType = getDatType();
                // Copies the current AppConfig identifiers and the DAT type into the worker's
                // input data.
                Data data = new Data.Builder()
                        .putString("ENVIRONMENT", config.environment)
                        .putString("CLIENT_ID", config.clientId)
                        .putString("TRANS_ID", config.transactionId)
                        .putInt("DAT_TYPE", datType).build();
                // Creating DAT work request
                WorkManager workManager = WorkManager.getInstance(context);
                // DAT type 1 needs any connected network; every other type waits for
                // NetworkType.METERED, so type 2 runs only on a metered connection.
                Constraints constraints = new Constraints.Builder().setRequiredNetworkType(datType == 1 ? NetworkType.CONNECTED : NetworkType.METERED).build();

                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NoNetworkDatWorker.class).setConstraints(constraints).setInputData(data).build();
                // A unique name per DAT type with REPLACE keeps one pending job per type, the
                // newest, while different types queue independently.
                workManager.enqueueUniqueWork(ChartRenderer.datTypeName(datType) + "NoNetworkDatWorker", ExistingWorkPolicy.REPLACE, request);

                RemPayload reportData = RemReporter.getReportData("dat_token");
                reportData.status = "failed";
                // Records the failure on the builder created at the start, stamped with the cached
                // network time, then attaches it as a session action.
                RemReporter.recordCrash(actionBuilder, throwable, networkTime.getCachedTime(), "dat_token");
                RemReporter.recordAction(context, new SessionAction(actionBuilder), "dat_token");
                // Sends the report with whatever token is stored now, which is null when none was
                // ever written.
                RemReporter.sendReportForFlow(context, readCurrentDat(), "dat_token");
            }
        });
    }

    /**
     * Returns the raw stored token or null; no expiry check is made.
     */
    public String readCurrentDat() throws ASDKException {
        return prefs.readString(getDatTokenKey(), null);
    }

    public Observable<String> makeDatV2Call() {
        SessionAction.Builder actionBuilder = new SessionAction.Builder();
        String datTypeName = ChartRenderer.datTypeName(getDatType());
        AsdkLog.d("Attempt to fetch new %s token", datTypeName);
        final String clientPopKey;
        // A failure building the PEM is returned as an error Observable, so fetchDat's flatMap
        // sees it through onError rather than a thrown exception.
        try {
            clientPopKey = CryptoUtils.publicKeyToPem(RsaKeyPairHelper.INSTANCE.getDevicePublicKey());
            AsdkLog.d("makeDatV2Call : Got PopSigningKey=\n" + clientPopKey);
        } catch (Exception e) {
            return Observable.error(e);
        }
        // DatTokenFetcher and DatV2CallFunction share this manager and one action builder;
        // observeOn precedes error recovery, so DatErrorRecoveryFunction and subscribers run on
        // singleThreadScheduler.
        return networkTime.getTimeObservable().map(new DatTokenFetcher(this, actionBuilder, clientPopKey))
                .flatMap(new DatV2CallFunction(this, datTypeName, actionBuilder, clientPopKey))
                .observeOn(singleThreadScheduler)
                .onErrorResumeNext(new DatErrorRecoveryFunction(this));
    }

    public Observable<String> makeDhDatCall() {
        SessionAction.Builder actionBuilder = new SessionAction.Builder();
        String clientPublicKey;
        try {
            // Get encoded Public Key
            clientPublicKey = DHKeyPairHelper.INSTANCE.encodeDHPublicKey("NODE_JS_COMPATIBLE");
            AsdkLog.d("Generated encoded public key: " + clientPublicKey + " at alias: " + AppConfig.instance.environment + "asdk_dat_key");
        } catch (Exception e) {
            // Encoding failure becomes an error Observable, reaching fetchDat through onError.
            return Observable.error(e);
        }
        // Same shape as the V2 call, with TimeSyncFunction, InitRegistrationFunction and
        // DelayedRetryFunction, but no scheduler switch, so results arrive on whatever thread the
        // inner Observables use.
        return networkTime.getTimeObservable().map(new TimeSyncFunction(this, actionBuilder, clientPublicKey))
                .flatMap(new InitRegistrationFunction(this, actionBuilder, clientPublicKey))
                .onErrorResumeNext(new DelayedRetryFunction(this));
    }
}
