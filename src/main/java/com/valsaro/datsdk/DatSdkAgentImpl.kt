/*
 * Holds one process-wide agent that gets, caches and hands out DAT tokens of three kinds, read by
 * type number 1, 2 and 3 through getCurrentLDat, getCurrentEnrichedDat and getCurrentAka. Each
 * public getter first tries a cached token that is present and not expired. Otherwise it
 * subscribes to a provider's fetch and pushes the result, or the error wrapped as a DatResponse,
 * into one of several PublishSubjects that callers observe; three of these feed allDatSubject.
 * Reading a cached token also removes stored tokens when the device's DH or RSA public key no
 * longer matches the one saved in prefs. The constructor, reached through getInstance, sets up
 * logging, subject wiring, providers, a one-time enrichment worker and any pending REM report, and
 * disconnect tears all of this down and clears the singleton. Network authentication is instead
 * queued as a chain of steps on KissProcessor and answered through a Flow.
 */
package com.valsaro.datsdk

import android.content.Context
import androidx.annotation.Keep
import androidx.core.util.Pair
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.util.ChartRenderer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valsaro.asdkcommons.ASDKEnvPrefs
import com.valsaro.commonssdk.Result
import com.valsaro.commonssdk.models.ConfigService
import com.valsaro.commonssdk.models.RemPrimaryAppParamsDetails
import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.commonssdk.sessionaction.SessionAction
import com.valsaro.datsdk.kiss.KissProcessor
import com.valsaro.datsdk.kiss.RunState
import com.valsaro.datsdk.kiss.OperationState
import dat.session.AkaDatTokenFlow
import dat.session.AuthRequestOperation
import dat.session.BaseOperation
import dat.session.FetchAkaDatOp
import dat.session.ImsiImeiOperation
import dat.session.NetworkAuthOperation
import dat.session.NetworkAuthRequestOp
import dat.session.NetworkConnectivityOperation
import dat.session.NetworkTokenReadyOp
import dat.session.NetworkTypeOperation
import dat.session.TaskOperation
import dat.session.UncaughtExceptionOp
import kotlinx.coroutines.flow.Flow
import com.valsaro.datsdk.network.WifiWorker
import com.valsaro.datsdk.network.details.EnrichmentDatRxWorker
import com.valsaro.datsdk.networkauth.NetworkAuthenticationSource
import com.valsaro.datsdk.networkauth.models.NetworkAuthRequestConfig
import com.valsaro.datsdk.networkauth.models.NetworkAuthToken
import com.valsaro.datsdk.utils.DATPrefs
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.networkhandler.operations.NetworkCallable
import com.valsaro.popsigning.CryptoUtils
import com.valsaro.popsigning.DHKeyPairHelper
import com.valsaro.popsigning.RsaKeyPairHelper
import com.valsaro.remmodule.REMPrefs
import sim.token.CarrierTokenInfo
import dat.session.response.DatResponse
import exception.factory.ExceptionFactory
import app.rem.RemPayload
import app.rem.RemReporter
import app.device.areNotificationsEnabled
import app.device.getDeviceInfo
import dat.session.AkaCallable
import dat.session.DatTokenProvider
import dat.session.DatTokenStore
import dat.session.TokenFetchOperation
import f.g.b.request.AppConfig
import okhttp3.Response
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Internal implementation of the DatSdkAgent interface.
 * This class orchestrates the DAT token lifecycle.
 */
class DatSdkAgentImpl @Throws(ASDKException::class) constructor(
    context: Context?,
    environmentId: String?,
    clientId: String?,
    transactionId: String?,
    logEnabled: Boolean
) : DatSdkAgent {

    /**
     * Hot subject for L DAT results (type 1). Like every PublishSubject here it replays nothing,
     * so a subscriber sees only items pushed after it subscribes.
     */
    @JvmField
    var lDatSubject: PublishSubject<DatResponse>? = PublishSubject.create<DatResponse>()
    /**
     * Receives enriched DAT results (type 2) from getEnrichedDat and error broadcasts from getDat.
     */
    @JvmField
    var enrichedDatSubject: PublishSubject<DatResponse>? = PublishSubject.create<DatResponse>()
    /**
     * Receives AKA DAT results (type 3) from getAkaDat and error broadcasts from getDat.
     */
    @JvmField
    var akaDatSubject: PublishSubject<DatResponse>? = PublishSubject.create<DatResponse>()
    /**
     * Merged stream: the constructor subscribes it to the three typed subjects, and getDat also
     * pushes the first getDatToken answer into it directly.
     */
    @JvmField
    var allDatSubject: PublishSubject<DatResponse>? = PublishSubject.create<DatResponse>()
    /**
     * Answer stream for getDatToken and handleDatError. It is not wired into allDatSubject.
     */
    @JvmField
    var datTokenSubject: PublishSubject<DatResponse>? = PublishSubject.create<DatResponse>()

    /**
     * Collects the fetch subscriptions made by the getters, so disconnect can cancel them all at
     * once.
     */
    @JvmField
    var disposables: CompositeDisposable? = CompositeDisposable()
    /**
     * getEnrichedDat sets this to true on every call, and isEnrichCallInProgress reports it; this
     * class never sets it back to false.
     */
    @JvmField
    var enrichCallInProgress = false
    /**
     * True while a backed-up dat_token REM report waits in AppConfig.pendingRemReport for the next
     * freshly fetched DAT. The constructor sets it and storeBackupDat clears it.
     */
    var storedDatPending = false
    /**
     * Built in the constructor around this agent; getNetworkAuthenticationToken dereferences it
     * with !!.
     */
    var networkAuthSource: NetworkAuthenticationSource? = null

    /**
     * The three providers are assigned in the constructor before anything reads them; disconnect
     * sets their contexts to null.
     */
    lateinit var lDatProvider: DatTokenStore
    lateinit var enrichedDatProvider: TokenFetchOperation
    lateinit var akaProvider: DatTokenProvider

    /**
     * Logging is set up before the context check, so a null context skips the file log and then
     * fails with MISSING_INPUT.
     */
    init {
        if (logEnabled) {
            // Synchronized on the ExceptionFactory singleton, so file logging setup never runs in
            // two constructions at the same time.
            synchronized(ExceptionFactory.getInstance()) {
                context?.let {
                    // The log file is placed in the app's external cache directory.
                    val path = File(it.externalCacheDir, "asdk_out.log").path
                    AsdkLog.enableFileLogging(path, 10 * 1024 * 1024, 3)
                }
            }
        }

        if (null == context) {
            throw ExceptionFactory.getInstance().createException(ExceptionCode.MISSING_INPUT, "Context is missing")
        }

        // --- POP-Signing Initialization ---
        DHKeyPairHelper.getKeyPairFromEncryptedSP()

        // A default SDK version name is filled in only when none is set, so an existing value is
        // kept.
        val config = AppConfig.instance
        if (config.sdkVersionName.isNullOrEmpty()) {
            config.sdkVersionName = "1.0.35.5"
        }

        // Each item pushed to the three typed subjects is forwarded into allDatSubject. This
        // wiring must be in place before any getter pushes to them, or those items never reach
        // allDatSubject.
        lDatSubject!!.subscribe(allDatSubject!!)
        enrichedDatSubject!!.subscribe(allDatSubject!!)
        akaDatSubject!!.subscribe(allDatSubject!!)

        // Every provider gets the same environment, client and transaction ids passed to the
        // constructor.
        lDatProvider = DatTokenStore(context, environmentId, clientId, transactionId)
        enrichedDatProvider = TokenFetchOperation(context, environmentId, clientId, transactionId)
        akaProvider = DatTokenProvider(context, environmentId, clientId, transactionId)

        // Once the started flag has been written, later constructions, including ones after
        // disconnect, skip scheduling the enrichment worker.
        if (!enrichedDatProvider.prefs.readBoolean("com.valsaro.datsdk_EnrichedToken.started", false)) {
            // The worker's input is taken from AppConfig, not from the constructor arguments.
            val inputData = Data.Builder().putAll(hashMapOf<String, Any?>(
                "client_id" to config.clientId,
                "trans_id" to config.transactionId,
                "environment_id" to config.environment
            )).build()
            WifiWorker.init(enrichedDatProvider.context, "Enrichment_Token_Worker", EnrichmentDatRxWorker::class.java, inputData)
            enrichedDatProvider.prefs.writeBoolean("com.valsaro.datsdk_EnrichedToken.started", true)
        }

        networkAuthSource = NetworkAuthenticationSource(this, context)

        // Reading the current DAT here can also remove stored tokens whose key pair has gone stale
        // (see getCurrentDat(type)).
        val currentDat = getCurrentDat()
        val networkTime = NetworkTime.getInstance(context)
        val expiryDate = ChartRenderer.getExpiryDate(currentDat)
        val datNeedsRefresh: Boolean

        // When no expiry date is found, a refresh is needed.
        if (expiryDate != null) {
            val cachedTime = networkTime.getCachedTime()
            // The cached network time is preferred. A value of 0 or less means none is cached, so
            // the device clock is used.
            val currentTime = if (cachedTime > 0L) Date(cachedTime) else Date()
            val diff = currentTime.time - expiryDate.time
            // A DAT that expires within the next five minutes counts as expired
            if ((diff >= 0L || Math.abs(diff) > 300000L) && diff <= 0L) {
                datNeedsRefresh = false
            } else {
                AsdkLog.d("DAT expired, need to fetch")
                datNeedsRefresh = true
            }
        } else {
            datNeedsRefresh = true
        }

        // With a usable DAT, every backed-up REM report, one per name in RemReporter.flowNames, is
        // sent now with that DAT. The lock on RemReporter's class stops this loop from overlapping
        // any other code that locks the same class.
        if (!datNeedsRefresh) {
            val storedDat = getCurrentDat()
            synchronized(RemReporter::class.java) {
                if (null != storedDat) {
                    for (flow in RemReporter.flowNames) {
                        val prefs: ASDKEnvPrefs = REMPrefs.getInstance()
                        // Backup keys are the prefix followed by the flow name; for example, the
                        // dat_token flow uses com.valsaro.remmodule_BACKUP_REM_REPORTdat_token.
                        if (prefs.contains("com.valsaro.remmodule_BACKUP_REM_REPORT$flow")) {
                            val storedReport = prefs.readString("com.valsaro.remmodule_BACKUP_REM_REPORT$flow", null)
                            RemReporter.sendRemReport(context, storedReport, storedDat, flow)
                            AsdkLog.i("Stored Rem Report: \n%s", storedReport)
                        }
                    }
                }
            }
        } else {
            // With no usable DAT, only the dat_token backup report is handled. It is read, removed
            // from prefs, and parked in AppConfig until storeBackupDat sends it with the next
            // fetched DAT.
            val prefs: ASDKEnvPrefs = REMPrefs.getInstance()
            AsdkLog.d("Contains stored dat rem " + prefs.contains("com.valsaro.remmodule_BACKUP_REM_REPORTdat_token"))
            val storedDatRemReport =
                if (prefs.contains("com.valsaro.remmodule_BACKUP_REM_REPORTdat_token")) {
                    prefs.readString("com.valsaro.remmodule_BACKUP_REM_REPORTdat_token", null).also {
                        prefs.remove("com.valsaro.remmodule_BACKUP_REM_REPORTdat_token")
                    }
                } else ""
            // An empty report leaves storedDatPending false, so storeBackupDat has nothing to
            // send.
            if (storedDatRemReport!!.isNotEmpty()) {
                config.pendingRemReport = storedDatRemReport
                storedDatPending = true
            }
        }
    }

    /**
     * Schedules a periodic background refresh of the DAT of the given type, passing that type's
     * current value and the AppConfig ids to RefreshDatTokenWorker.
     */
    @Throws(ASDKException::class)
    fun scheduleDatRefresh(datType: Int) {
        AsdkLog.d(" Initiating %s Refresh Service", ChartRenderer.datTypeName(datType))
        val currentDat = getCurrentDat(datType)
        // The work runs only while some network connection is available.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val config = AppConfig.instance
        val inputData = Data.Builder().putAll(hashMapOf<String, Any?>(
            "DatType" to datType,
            "ClientId" to config.clientId,
            "Environment" to config.environment,
            "TransactionId" to config.transactionId,
            "CurrentDat" to currentDat
        )).build()
        // The period is config.refreshIntervalHours hours with a 60-minute flex window, so each
        // run falls in the last hour of its period; a 12-hour interval, for example, runs
        // somewhere between hour 11 and hour 12.
        val workRequest = PeriodicWorkRequest.Builder(
            RefreshDatTokenWorker::class.java, config.refreshIntervalHours, TimeUnit.HOURS, 60L, TimeUnit.MINUTES
        )
            .setInputData(inputData)
            .setConstraints(constraints)
            .build()
        // The unique work name includes the DAT type, so each type has its own schedule. REPLACE
        // cancels any earlier schedule under that name and starts the new one.
        WorkManager.getInstance(lDatProvider.context).enqueueUniquePeriodicWork(
            ChartRenderer.withDatType("asdk_dat_periodic_work", datType),
            ExistingPeriodicWorkPolicy.REPLACE,
            workRequest
        )
    }

    /**
     * Turns a failed getDatToken fetch into an item on datTokenSubject. A NO_NETWORK error is
     * passed on as it is, a failed enriched fetch (type 2) falls back to the L DAT path, and any
     * other failure is passed on as an error response.
     */
    @Throws(ASDKException::class)
    fun handleDatError(error: Throwable, datType: Int, lastDat: DatResponse?) {
        val asdkException = ChartRenderer.toAsdkException(error)
        if (ExceptionCode.NO_NETWORK.errorCode == asdkException.code) {
            datTokenSubject!!.onNext(DatResponse(asdkException))
        } else if (datType == 2) {
            val result = resolveDatSource()
            // Example: with a usable cached L DAT, result.second is set and the cached answer is
            // delayed by 5 ms; otherwise the L fetch is subscribed with no delay. Observable.delay
            // emits on RxJava's computation scheduler, and the fallback's own errors also reach
            // datTokenSubject as items.
            val delay = if (result.second != null) 5L else 0L
            result.first!!.delay(delay, TimeUnit.MILLISECONDS)
                .subscribe(
                    { datTokenSubject!!.onNext(it) },
                    { datTokenSubject!!.onNext(DatResponse(ChartRenderer.toAsdkException(it))) }
                )
        } else {
            datTokenSubject!!.onNext(DatResponse(ChartRenderer.toAsdkException(error)))
        }
    }

    /**
     * Stale means the DH public key encoded now differs from the one saved in prefs, which
     * includes having no key saved yet, or the RSA key is stale. Callers then clear the L and
     * enriched tokens.
     */
    @Throws(ASDKException::class)
    fun isDhKeyStale(prefs: DATPrefs): Boolean {
        val currentKey = DHKeyPairHelper.encodeDHPublicKey("NODE_JS_COMPATIBLE")
        val storedKey = prefs.readString("com.valsaro.datsdk_device_pub_key_dh", null)
        return currentKey != storedKey || isRsaKeyStale(prefs)
    }

    @Throws(ASDKException::class)
    fun isRsaKeyStale(prefs: DATPrefs) = try {
        val currentKey = CryptoUtils.encodePublicKey(RsaKeyPairHelper.getDevicePublicKey())
        val storedKey = prefs.readString("com.valsaro.datsdk_device_pub_key_rsa", null)
        currentKey != storedKey
    } catch (e: Exception) {
        throw ASDKException(e)
    }

    /**
     * Usable means non-null, non-empty and not expired according to ChartRenderer.isTokenExpired.
     * The null and empty checks short-circuit, so the expiry check never sees such values.
     */
    @Throws(ASDKException::class)
    fun isUsableDat(dat: String?) = !dat.isNullOrEmpty() && !ChartRenderer.isTokenExpired(dat)

    /**
     * Called from doOnNext on every fetch. It sends the parked dat_token REM report once with the
     * new DAT, then clears both the report and the flag so later fetches skip it. If the flag is
     * set but the report is empty, nothing is sent and the flag stays set.
     */
    fun storeBackupDat(dat: String) {
        if (storedDatPending) {
            val config = AppConfig.instance
            if (!config.pendingRemReport.isNullOrEmpty()) {
                RemReporter.sendRemReport(lDatProvider.context, config.pendingRemReport, dat, "dat_token")
                config.pendingRemReport = ""
                storedDatPending = false
            }
        }
    }

    /**
     * Returns the L DAT source as a pair. With a usable cached L DAT, the pair holds a one-item
     * Observable of it plus that same response; otherwise it holds the provider's fetch plus null.
     * Callers test second to tell a cached answer from a fetch.
     */
    @Throws(ASDKException::class)
    fun resolveDatSource(): Pair<Observable<DatResponse>, DatResponse?> {
        val response: DatResponse?
        val observable: Observable<DatResponse>
        if (isUsableDat(getCurrentLDat())) {
            // getCurrentLDat is read again here, and each read can remove tokens if a key has gone
            // stale.
            response = DatResponse(getCurrentLDat(), ArrayList<SessionAction>())
            observable = Observable.just(response)
        } else {
            observable = lDatProvider.fetchDat(false).doOnNext { storeBackupDat(it.datToken) }
            response = null
        }
        return Pair(observable, response)
    }

    /**
     * The priority is enriched, then AKA, then L. The first non-empty token wins even if it has
     * expired, and an empty string means none is stored. The winning getter is called a second
     * time to return its value.
     */
    @Keep
    @Throws(ASDKException::class)
    override fun getCurrentDat(): String {
        return when {
            getCurrentEnrichedDat().isNotEmpty() -> getCurrentEnrichedDat()
            getCurrentAka().isNotEmpty() -> getCurrentAka()
            else -> getCurrentLDat()
        }
    }

    @Throws(ASDKException::class)
    override fun getCurrentLDat(): String = getCurrentDat(1)

    @Throws(ASDKException::class)
    override fun getCurrentEnrichedDat(): String = getCurrentDat(2)

    @Throws(ASDKException::class)
    override fun getCurrentAka(): String = getCurrentDat(3)

    /**
     * Type 3 is the AKA token, 1 the L token and 2 the enriched token; any other type gives an
     * empty string.
     */
    @Throws(ASDKException::class)
    override fun getCurrentDat(type: Int): String {
        val prefs = DATPrefs.instance
        return when (type) {
            3 -> {
                // A changed RSA key removes only the AKA token stored for the configured client
                // id.
                if (isRsaKeyStale(prefs)) {
                    prefs.remove(DATPrefs.getAKADatTokenKey(AppConfig.instance.clientId))
                    ""
                } else {
                    // A null from the provider is returned as an empty string, so callers only
                    // need to test for emptiness.
                    akaProvider.readCurrentDat() ?: ""
                }
            }
            1 -> {
                // A changed DH or RSA key removes the server public key and both the enriched and
                // L tokens, since isDhKeyStale also checks RSA; types 1 and 2 clear the same three
                // keys.
                if (isDhKeyStale(prefs)) {
                    prefs.remove("com.valsaro.datsdk_server_pub_key")
                    prefs.remove("com.valsaro.datsdk_EnrichedToken")
                    prefs.remove("com.valsaro.datsdk_dat_token")
                    ""
                } else {
                    lDatProvider.readCurrentDat() ?: ""
                }
            }
            2 -> {
                if (isDhKeyStale(prefs)) {
                    prefs.remove("com.valsaro.datsdk_server_pub_key")
                    prefs.remove("com.valsaro.datsdk_EnrichedToken")
                    prefs.remove("com.valsaro.datsdk_dat_token")
                    ""
                } else {
                    enrichedDatProvider.readCurrentDat() ?: ""
                }
            }
            else -> ""
        }
    }

    /**
     * The type is derived from whichever token getCurrentDat picks by priority.
     */
    @Throws(ASDKException::class)
    override fun getDatType(): Int = ChartRenderer.datTypeOf(getCurrentDat())

    /**
     * A usable cached token returns a one-shot Observable and is also pushed to the subject.
     * Otherwise the caller gets the subject's next item.
     */
    override fun getEnrichedDat(): Observable<DatResponse> {
        // The flag is set even when a cached token is returned or the read fails.
        enrichCallInProgress = true
        var observable: Observable<DatResponse>? = null
        try {
            val currentEnrichedDat = getCurrentEnrichedDat()
            // A usable cached token is both returned and pushed to enrichedDatSubject, so
            // allDatSubject sees it too.
            if (isUsableDat(currentEnrichedDat)) {
                val response = DatResponse(currentEnrichedDat, ArrayList<SessionAction>())
                observable = Observable.just(response)
                enrichedDatSubject!!.onNext(response)
                return observable
            }
            observable = enrichedDatProvider.fetchDat(false).doOnNext { storeBackupDat(it.datToken) }
        } catch (e: ASDKException) {
            AsdkLog.e(e)
            // A read failure goes only to this caller, as a one-item error response, and is not
            // pushed to any subject.
            return Observable.just(DatResponse(e))
        }
        // The caller's answer is held from before the fetch starts, so one that comes at once (the
        // refusal off LTE) is not lost before the caller subscribes.
        val answer = enrichedDatSubject!!.take(1).replay(1).autoConnect(0)
        // Fetch results and fetch errors both become items on enrichedDatSubject. The subscription
        // is kept in disposables, so disconnect can cancel it.
        disposables!!.add(observable!!.subscribe(
            { enrichedDatSubject!!.onNext(it) },
            { enrichedDatSubject!!.onNext(DatResponse(ChartRenderer.toAsdkException(it))) }
        ))
        return answer
    }

    /**
     * Unlike getEnrichedDat, a fetch here returns lDatSubject itself. The caller then sees every
     * later item on it, including answers to other callers and error broadcasts from getDat, but
     * nothing emitted before it subscribes.
     */
    override fun getLDat(): Observable<DatResponse> {
        var observable: Observable<DatResponse>? = null
        try {
            val currentLDat = getCurrentLDat()
            if (isUsableDat(currentLDat)) {
                val response = DatResponse(currentLDat, ArrayList<SessionAction>())
                observable = Observable.just(response)
                lDatSubject!!.onNext(response)
                return observable
            }
            observable = lDatProvider.fetchDat(false).doOnNext { storeBackupDat(it.datToken) }
        } catch (e: ASDKException) {
            AsdkLog.e(e)
            return Observable.just(DatResponse(e))
        }
        // The fetch is subscribed before the subject is handed back.
        disposables!!.add(observable!!.subscribe(
            { lDatSubject!!.onNext(it) },
            { lDatSubject!!.onNext(DatResponse(ChartRenderer.toAsdkException(it))) }
        ))
        return lDatSubject!!
    }

    /**
     * Follows the same pattern as getLDat for the AKA token: a usable cached token comes back as a
     * one-item Observable; otherwise akaProvider's fetch feeds akaDatSubject, which is returned.
     */
    override fun getAkaDat(): Observable<DatResponse> {
        var observable: Observable<DatResponse>? = null
        try {
            val currentAka = getCurrentAka()
            if (isUsableDat(currentAka)) {
                val response = DatResponse(currentAka, ArrayList<SessionAction>())
                observable = Observable.just(response)
                akaDatSubject!!.onNext(response)
                return observable
            }
            observable = akaProvider.fetchDat(false).doOnNext { storeBackupDat(it.datToken) }
        } catch (e: ASDKException) {
            AsdkLog.e(e)
            return Observable.just(DatResponse(e))
        }
        disposables!!.add(observable!!.subscribe(
            { akaDatSubject!!.onNext(it) },
            { akaDatSubject!!.onNext(DatResponse(ChartRenderer.toAsdkException(it))) }
        ))
        return akaDatSubject!!
    }

    /**
     * Chooses the source in order: a usable cached enriched DAT; else an enriched fetch when
     * ChartRenderer reports 5G DAT support and mobile data on; else the L DAT path, cached or
     * fetched.
     */
    @Throws(ASDKException::class)
    override fun getDatToken(): Observable<DatResponse> {
        if (isUsableDat(getCurrentEnrichedDat())) {
            val response = DatResponse(getCurrentEnrichedDat(), ArrayList<SessionAction>())
            val just = Observable.just(response)
            datTokenSubject!!.onNext(response)
            return just
        }
        val context = enrichedDatProvider.context
        // datType records which path was taken, so handleDatError knows whether to fall back to
        // the L DAT.
        var datType = 1
        val observable: Observable<DatResponse>
        val lastDat: DatResponse?
        if (ChartRenderer.is5GDatSupported(context) && ChartRenderer.isMobileDataEnabled(context)) {
            datType = 2
            observable = enrichedDatProvider.fetchDat(false).doOnNext { storeBackupDat(it.datToken) }
            lastDat = null
        } else {
            val result = resolveDatSource()
            observable = result.first!!
            lastDat = result.second
            // resolveDatSource sets second only for a usable token, so this check normally holds.
            // The cached answer is pushed and returned as a one-item Observable without any
            // subscription.
            if (lastDat != null && isUsableDat(lastDat.datToken)) {
                datTokenSubject!!.onNext(lastDat)
                return observable
            }
        }
        // Errors go to handleDatError instead of straight to the subject, so a failed enriched
        // fetch can be retried through the L DAT.
        disposables!!.add(observable.subscribe(
            { datTokenSubject!!.onNext(it) },
            { handleDatError(it, datType, lastDat) }
        ))
        // The caller gets the hot subject, so only items emitted after it subscribes reach it.
        return datTokenSubject!!
    }

    override fun isEnrichCallInProgress() = enrichCallInProgress

    /**
     * Returns a one-item Observable of the stored DAT picked by getCurrentDat when it is usable.
     * Otherwise it defers to getDat, with DatResponseConsumer and ErrorConsumer turning its items
     * and errors into items, which drops NO_LTE_NETWORK failures. Returns null when reading the
     * stored DAT fails.
     */
    override fun getDatForASDK(): Observable<DatResponse>? = try {
        val savedDat = getCurrentDat()
        if (isUsableDat(savedDat)) {
            Observable.just(
                DatResponse(
                    savedDat,
                    ArrayList<SessionAction>()
                )
            )
        } else {
            // getDat runs only when the result is subscribed. If it returns null or throws,
            // Observable.create delivers that exception to the subscriber as an error.
            Observable.create<DatResponse> { emitter ->
                getDat()!!.subscribe(DatResponseConsumer(emitter), ErrorConsumer(emitter))
            }
        }
    } catch (ex: ASDKException) {
        AsdkLog.e(ex)
        null
    }

    /**
     * Fetches a DAT through getDatToken() unless the KISS DAT flow is enabled.
     */
    override fun getDat(): Observable<DatResponse>? {
        val config = AppConfig.instance
        val kissKey = ConfigService.ENABLE_KISS_DAT_CODE.name
        // The KISS DAT flow is not handled here
        if (config == null || (config.serviceToggles.containsKey(kissKey) && config.serviceToggles[kissKey]!!)) throw NullPointerException()
        return try {
            // Only the first getDatToken answer is copied into allDatSubject, since
            // datTokenSubject is not wired to it.
            getDatToken().also {
                disposables!!.add(it.take(1).subscribe(
                    { allDatSubject!!.onNext(it) },
                    { allDatSubject!!.onNext(DatResponse(ChartRenderer.toAsdkException(it))) }
                ))
            }
        } catch (asdkException: ASDKException) {
            AsdkLog.e(asdkException)
            // On a read failure the error goes out on all four subjects. allDatSubject gets it
            // once directly and once more through each of the three typed subjects wired into it,
            // four times in all.
            val errorResponse = DatResponse(ChartRenderer.toAsdkException(asdkException))
            allDatSubject!!.onNext(errorResponse)
            lDatSubject!!.onNext(errorResponse)
            enrichedDatSubject!!.onNext(errorResponse)
            akaDatSubject!!.onNext(errorResponse)
            null
        }
    }

    /**
     * Runs synchronously: it blocks on the carrier token lookup and on the DAT network call, then
     * returns an already-filled one-item Observable. Errors from those blocking calls come out as
     * exceptions thrown from this method, not as emitted items.
     */
    override fun fetchAkaDatForNetworkAuth(
        clientId: String,
        useExistingToken: Boolean,
        oauthParams: HashMap<String, String>
    ): Observable<DatResponse> {
        val akaSource = akaProvider
        val multiCarrier = AppConfig.instance.isServiceEnabled(ConfigService.MULTI_CARRIER_TOKEN)
        // A report marked failed is stored under dat_token before any work starts, so it stays in
        // place if a later step throws. Its status is set to success only at the end.
        val flowReport = RemPayload()
        flowReport.systemMessage = null
        flowReport.userMessage = null
        flowReport.authParams = oauthParams
        flowReport.flow = "dat_token"
        flowReport.status = "failed"
        flowReport.ssoTtlRemaining = null
        flowReport.transID = null
        flowReport.flowComponent = "dat"
        flowReport.failureReason = null
        RemReporter.storeReport(akaSource.context, "dat_token", flowReport)
        // The SIM msisdn is saved before the early return, so it is refreshed even when the
        // existing token is reused.
        akaSource.prefs.writeString("com.valsaro.datsdk_sim_msisdn", ChartRenderer.readSimMsisdn(akaSource.context))
        if (useExistingToken) {
            val akaToken = akaSource.prefs.readString(DATPrefs.getAKADatTokenKey(clientId))
            // Reuse needs at least an hour left: a token with 3600 s left is returned, while one
            // with 3599 s left is replaced by a fresh fetch.
            if (!akaToken.isNullOrEmpty() && ChartRenderer.getSecondsUntilExpiry(akaToken) >= 3600L) {
                AsdkLog.d("AKA Token is not expired")
                return Observable.just(DatResponse(akaToken))
            }
        }
        @Suppress("UNCHECKED_CAST")
        val carrierTokenInfos =
            AkaCallable(akaSource.context).asObservable().blockingFirst() as ArrayList<CarrierTokenInfo>
        if (multiCarrier) {
            akaSource.prefs.writeString("com.valsaro.datsdk_aka_token_info_list", Gson().toJson(carrierTokenInfos))
        } else {
            // Single-carrier mode keeps only the first entry's token; an empty list throws
            // IndexOutOfBoundsException here.
            akaSource.prefs.writeString(DATPrefs.getAKATokenKey(clientId), carrierTokenInfos[0].carrierToken)
        }
        // The save time is recorded from the wall clock in both modes.
        akaSource.prefs.writeLong(DATPrefs.getAKATokenTimeKey(clientId), System.currentTimeMillis())
        // Logs one line per carrier token received.
        for (carrierTokenInfo in carrierTokenInfos) {
            AsdkLog.d("carrierTokenRequest received")
        }
        val sessionAction = SessionAction.Builder()
        // The value just written is read back, and a null or empty stored value fails with
        // MISSING_INPUT.
        val storedToken = akaSource.prefs.readString(
            if (multiCarrier) "com.valsaro.datsdk_aka_token_info_list" else DATPrefs.getAKATokenKey(clientId)
        )
        if (storedToken.isNullOrEmpty()) {
            throw ExceptionFactory.getInstance().buildException(ExceptionCode.MISSING_INPUT, "akaToken is empty")
        }
        val config = AppConfig.instance
        // Multi-carrier mode uses the V4 route and otherwise the V3 route; the same choice names
        // the call DatV4 or DatV3.
        val environmentConfig = akaSource.environmentSdkAgent.getEnvironmentConfig(
            config.environment,
            if (multiCarrier) "API_DAT_AKA_TOKEN_V4" else "API_DAT_AKA_TOKEN_V3"
        )
        sessionAction.put("apiRoute", environmentConfig)
        sessionAction.put("apiProvider", "dat")
        // The session action records route, provider and a start time from the cached network
        // time, and is later passed to onDatSuccess or onDatError.
        sessionAction.putTime("apiStartTime", akaSource.networkTime.getCachedTime())
        val deviceAttributes = akaSource.getDeviceAttributes()
        val datRequest = JSONObject()
        try {
            datRequest.put("trans_id", config.transactionId)
            val iam = JSONObject()
            iam.put("client_id", clientId)
            datRequest.put("iam", iam)
            if (multiCarrier) {
                val tokenInfoJson = akaSource.prefs.readString("com.valsaro.datsdk_aka_token_info_list")
                // The stored list is parsed back with Gson and re-serialised into a JSONArray, so
                // it nests as JSON rather than as a quoted string.
                val tokenInfos = Gson().fromJson<ArrayList<CarrierTokenInfo>>(tokenInfoJson, object : TypeToken<ArrayList<CarrierTokenInfo>>() {}.type)
                datRequest.put("carrier_token_info", JSONArray(Gson().toJson(tokenInfos)))
            } else {
                datRequest.put("carrier_token", akaSource.prefs.readString(DATPrefs.getAKATokenKey(clientId)))
            }
            datRequest.put("device", getDeviceInfo(akaSource.context))
            datRequest.put("Device_Attributes", deviceAttributes)
            datRequest.put("isDeviceBioEnrolled", ChartRenderer.isBioEnrolled(akaSource.context).toString())
            datRequest.put("isDeviceBioCapable", ChartRenderer.isBioCapable(akaSource.context).toString())
            // Boolean fields are sent as the strings true or false, and bio registration is always
            // sent as false.
            datRequest.put("isDeviceBioRegistered", false.toString())
            datRequest.put("isPushNotificationsEnabled", areNotificationsEnabled(akaSource.context).toString())
        } catch (e: JSONException) {
            AsdkLog.e(e)
            // JSON errors are logged, then rethrown wrapped by ExceptionFactory.
            throw ExceptionFactory.getInstance().wrapException(e, e.message)
        }
        val callable = NetworkCallable<Any>()
        callable.name = if (multiCarrier) "DatV4" else "DatV3"
        // The parsed value must be a String; any other type throws ClassCastException at the cast.
        val datToken = callable.applyUrl(environmentConfig)
            .applyPayload(datRequest.toString())
            .asObservable()
            .cast(Response::class.java)
            .map { response -> akaSource.parseDatResponse(response, clientId) }
            .doOnNext { akaSource.onDatSuccess(sessionAction) }
            .doOnError { akaSource.onDatError(sessionAction, it) }
            .blockingFirst() as String
        RemReporter.getReportData("dat_token").status = "success"
        RemReporter.sendReportForFlow(akaSource.context, datToken, "dat_token")
        // The pending session actions are copied into the response before the shared list is
        // cleared, so the response keeps them and the next call starts with an empty list.
        val response = DatResponse(datToken, ArrayList(akaSource.pendingSessionActions))
        akaSource.pendingSessionActions.clear()
        return Observable.just(response)
    }

    /**
     * Builds the network-auth operation, queues it on KissProcessor and returns the result
     * holder's flow straight after queueing.
     */
    override fun getNetworkAuthenticationToken(
        networkAuthConfig: NetworkAuthRequestConfig
    ): Flow<Result<NetworkAuthToken>> {
        val authSource: NetworkAuthenticationSource = networkAuthSource!!

        val operation: TaskOperation = AkaDatTokenFlow(
            "NetworkAuth", authSource.context,
            RemPrimaryAppParamsDetails("network_auth_token", "network_auth", networkAuthConfig.oauthParams)
        )
        // opData carries the client id, the reuse flag, the oauth params with client_id added, and
        // the push token only when fcmId is non-null.
        operation.opData["client_id"] = networkAuthConfig.clientId
        operation.opData["useExistingDat"] = networkAuthConfig.useCurrentDat
        val params = operation.opData
        val oauthParams = networkAuthConfig.oauthParams
        // client_id is added to the config's oauthParams map before that map is put into opData.
        oauthParams["client_id"] = networkAuthConfig.clientId
        params["oauthParams"] = oauthParams
        networkAuthConfig.fcmId?.let { operation.opData["push_token"] = it }

        // Each step hands on to the next one on success and to the error step on failure; the
        // last one turns the authorization request into the token.
        val steps: List<BaseOperation> = listOf(
            NetworkConnectivityOperation(authSource.context),
            FetchAkaDatOp(authSource.datSdkAgent),
            NetworkTypeOperation(authSource.context),
            ImsiImeiOperation(authSource.context),
            NetworkAuthRequestOp(authSource.context),
            NetworkAuthOperation(authSource.context),
            AuthRequestOperation(authSource.context),
            NetworkTokenReadyOp()
        )
        val errorStep = UncaughtExceptionOp(authSource.context)
        // getOrNull leaves the last step's success link null, and every step's failure goes to the
        // single error step.
        for (i in steps.indices) {
            steps[i].nextOnSuccess = steps.getOrNull(i + 1)
            steps[i].nextOnFailure = errorStep
        }
        // Execution starts at the connectivity check. The start step and the listener are both set
        // before the operation is queued.
        operation.currentTask = steps[0]
        operation.listener = authSource.listener

        // The InQueue state is recorded before the operation is added to KissProcessor.operations.
        KissProcessor.updateState(OperationState(operation.name, RunState.InQueue.name))
        KissProcessor.operations.add(operation)
        return authSource.resultHolder.resultFlow
    }

    /**
     * Reads the transaction id from AppConfig, not from the constructor argument.
     */
    @Throws(ASDKException::class)
    override fun getTransID(): String = AppConfig.instance.transactionId

    /**
     * Blanks all three stored tokens (L, the AKA token for the configured client id, and enriched)
     * through ChartRenderer. A write failure is only logged, and keys written before it stay
     * blanked.
     */
    override fun clearDat(context: Context) {
        try {
            ChartRenderer.writeDatPref("com.valsaro.datsdk_dat_token", "")
            ChartRenderer.writeDatPref(DATPrefs.getAKADatTokenKey(AppConfig.instance.clientId), "")
            ChartRenderer.writeDatPref("com.valsaro.datsdk_EnrichedToken", "")
        } catch (e: ASDKException) {
            AsdkLog.e(e)
        }
    }

    /**
     * Cancels all fetch subscriptions, drops the providers' contexts and the subjects, and clears
     * the singleton so the next getInstance builds a new agent. This object must not be used
     * afterwards: its subject and disposable fields are null, and its methods dereference them
     * with !!.
     */
    override fun disconnect() {
        this.disposables!!.dispose()
        this.lDatProvider.context = null
        this.akaProvider.context = null
        this.enrichedDatProvider.context = null
        lDatSubject = null
        enrichedDatSubject = null
        akaDatSubject = null
        allDatSubject = null
        datTokenSubject = null
        disposables = null
        instance = null
    }

    override fun initialize() {}

    companion object {
        /**
         * The process-wide agent. It is null until getInstance succeeds and becomes null again
         * after disconnect.
         */
        @JvmField
        var instance: DatSdkAgentImpl? = null

        /**
         * Same as the five-argument form, with file logging off.
         */
        @Keep
        @JvmStatic
        @Throws(ASDKException::class)
        fun getInstance(context: Context?, environmentId: String?, clientId: String?, transactionId: String?) =
            getInstance(context, environmentId, clientId, transactionId, logEnabled = false)

        /**
         * Double-checked locking: only the first successful call builds the agent, and later calls
         * return it and ignore their arguments. If the constructor throws, instance stays null and
         * the next call tries again.
         */
        @Keep
        @JvmStatic
        @Throws(ASDKException::class)
        fun getInstance(context: Context?, environmentId: String?, clientId: String?, transactionId: String?, logEnabled: Boolean): DatSdkAgentImpl? {
            if (instance == null) {
                synchronized(DatSdkAgentImpl::class.java) {
                    if (instance == null) {
                        // A non-null environment id overwrites AppConfig.environment before
                        // construction, so the worker input built from AppConfig in the
                        // constructor uses it.
                        environmentId?.let {
                            val existingConfig = AppConfig.instance
                            if (environmentId != existingConfig.environment) {
                                existingConfig.environment = environmentId
                            }
                        }
                        AsdkLog.d("DatSdkAgentImpl is about to initialize... isAgentInitialized :" + false)
                        instance = DatSdkAgentImpl(context, environmentId, clientId, transactionId, logEnabled)
                    }
                }
            }
            return instance
        }
    }
}
