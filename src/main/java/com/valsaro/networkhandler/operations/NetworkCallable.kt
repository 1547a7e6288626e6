package com.valsaro.networkhandler.operations

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build

import androidx.annotation.Keep

import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkFileLogger
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.networkhandler.TmoCallable

import exception.factory.ExceptionFactory

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import io.reactivex.Observable

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * NetworkCallable is a Rx network request.
 * It allows for the implementation of back off for every request.
 * The Callable is in charge of running the network in a Rx thread.
 */
@Keep
open class NetworkCallable<T>() : TmoCallable<Any> {

    private var connectTimeout = CONNECT_TIMEOUT_MS
    private var readTimeout = READ_TIMEOUT_MS
    private var keepAlive: Boolean = false
    private var chunkSize = -1
    private var responseCode: Int = 0
    var payload: String? = null
    private val headers = HashMap<String, String>()

    override var preventDuplicates: Boolean = false

    override var name: String? = null
    var substituteClient : OkHttpClient? = null

    override var isAdded: Boolean = false

    var url: String? = null

    var requestMethod = "GET"

    private var backoff = Backoff(DEFAULT_RETRY_COUNT, DEF_RETRY_PERCENT)

    /**
     * Set to true to stop waiting on further retries after the current back off.
     */
    var terminate = false

    fun getHeaders(): Map<String, String> {
        return headers
    }

    /**
     * When no network is reported this is logged, and the wait and the retry count still apply,
     * so the loop in call() does not run without pause while the network stays down.
     */
    private fun backOffCall(response: Response?) {
        if (!isNetworkAvailable()) {
            AsdkLog.d("Network is not connected.")
        }

        // Retries are decremented here, before the wait; when this reaches zero no sleep happens
        // and the loop in call() ends.
        val backOffTime = backoff.nextBackoff()

        try {
            // do not sleep if number of retries is zero
            if (backoff.getRetries() > 0) {
                AsdkLog.d("There are " + backoff.getRetries() + " retries left for " + url + ". Sleeping for " + backOffTime + "ms")
                // A fresh latch is never counted down, so this is a timed sleep that an interrupt
                // can cut short.
                CountDownLatch(1).await(backOffTime, TimeUnit.MILLISECONDS)
                // Only checked after a full wait; setting terminate closes the response and the
                // loop in call() then stops.
                if (terminate) {
                    response?.close()
                    return
                }
            }
        } catch (e: InterruptedException) {
            AsdkLog.e(e.toString())
        }
    }

    @Throws(Exception::class)
    private fun makeCall(url: String, httpClient: OkHttpClient) : Response {

        val payload = this.payload
        var requestBody: RequestBody? = null
        if (payload != null) {
            @Suppress("DEPRECATION")
            requestBody = RequestBody.create(JSON, payload)
        }

        val timing = System.currentTimeMillis()
        this.url = url

        val builder = Request.Builder()

        // The rewritten URL only goes into the request; this.url keeps the string as given.
        val uri = rewriteUrl(url)

        if (requestBody != null) {
            // A body with POST, PUT, PATCH or DELETE is sent with that method and with any other
            // method as POST; without a body those methods are kept and anything else means GET.
            when (requestMethod.lowercase(Locale.getDefault())) {
                "post" -> builder.url(uri.toString()).method("POST", requestBody)
                "put" -> builder.url(uri.toString()).method("PUT", requestBody)
                "patch" -> builder.url(uri.toString()).method("PATCH", requestBody)
                "delete" -> builder.url(uri.toString()).method("DELETE", requestBody)
                else -> builder.url(uri.toString()).method("POST", requestBody) // this is ambiguous
            }
        } else {
            when (requestMethod.lowercase(Locale.getDefault())) {
                "post" -> builder.url(uri.toString()).method("POST", ByteArray(0).toRequestBody())
                "put" -> builder.url(uri.toString()).method("PUT", ByteArray(0).toRequestBody())
                "patch" -> builder.url(uri.toString()).method("PATCH", ByteArray(0).toRequestBody())
                "delete" -> builder.url(uri.toString()).method("DELETE", null)
                else -> builder.url(uri.toString()).method("GET", null)
            }
        }

        prepare(builder)

        val request: Request = builder.build()
        val response: Response

        try {
            response = httpClient.newCall(request).execute()
        } catch (timeException: SocketTimeoutException) {
            // Timeouts, DNS failures and other IO errors are all turned into SDK exceptions;
            // call() catches them and treats the attempt as a failed response.
            throw ExceptionFactory.getInstance()
                .createCustomException(
                    ExceptionCode.TMO_ERROR_NETWORK_TIMEOUT,
                    ExceptionCode.TMO_ERROR_NETWORK_TIMEOUT.errorDescription + " '" + url + "'"
                )
        } catch (dns: UnknownHostException) {

            val ctxt = AsdkContextProvider.context
            val asdkConnection = dumpDNSInfo(ctxt)

            throw ExceptionFactory.getInstance()
                .createSystemException(
                    ExceptionCode.DNS_LOOKUP_EXCEPTION,
                    "DNS failed in NetworkCallable '$url' $asdkConnection."
                )
        }
        catch (e : IOException) {
            val errorMsg = e.message ?: "NetworkCallable.makeCall: Unknown ioException"
            throw ExceptionFactory.getInstance().catchSDKIOException(e, errorMsg)
        }

        // Kept for the last attempt; call() sets it to -1 when makeCall throws.
        responseCode = response.code
        printNetworkCall(
            url,
            request.headers,
            this.payload,
            response,
            System.currentTimeMillis() - timing
        )
        return  response
    }

    private fun dumpDNSInfo(ctxt : Context ) : String {

        val log = java.lang.StringBuffer()
        val connectivityManager = ctxt.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (connectivityManager != null) {
            // Lists only networks that report connected, so the result can be empty.
            for (network in connectivityManager.allNetworks) {

                val networkInfo = connectivityManager.getNetworkInfo(network)

                if (networkInfo != null && networkInfo.isConnected) {

                    val lp = connectivityManager.getLinkProperties(network)

                    log.append("network = " + networkInfo.typeName + " isRoaming = " + networkInfo.isRoaming + "\n")
                    log.append("iface = " + lp?.interfaceName + "\n")
                    val dnsServers = lp?.dnsServers

                    if (dnsServers != null) {
                        for (dsrv in dnsServers) {
                            log.append("dnsServer = " + dsrv.hostAddress + "\n")
                        }
                    }
                }
            }
        }

        return log.toString()
    }

    /**
     * This execute wrapper calls the network code.
     * It allows for a back off when a bad
     * status code is returned.
     *
     * The call is retried if the returned status code is
     * neither a 2xx nor 400 or above, or if the call failed.
     */
    @Throws(ASDKException::class)
    override fun call(): Any? {

        // Checked once before any attempt; later losses of network are handled by backOffCall.
        if (!isNetworkAvailable()) {
            throw ExceptionFactory.getInstance()
                .createCustomException(
                    ExceptionCode.NO_NETWORK,
                    "No network available"
                )
        }

        AsdkLog.d("Will try " + backoff.getRetries() + " times for " + url)
        // Runs at least once, so a retry count of zero or less still makes one attempt.
        do {
            var response: Response? = null
            val url = this.url
            if (url != null) {

                try {
                    // Make the call, set the http status code, and log the entire call
                    val clientToUse = substituteClient ?: client
                    response = makeCall(url, clientToUse)
                } catch (e: Exception) {
                    AsdkLog.e(e)
                    // A thrown call leaves response null, which goes on to a backoff and retry.
                    responseCode = -1
                }

            } else {
                AsdkLog.e("Network calls cannot have a null url.")
                throw ExceptionFactory.getInstance()
                    .createCustomException(
                        ExceptionCode.MISSING_INPUT,
                        "url cannot be null"
                    )
            }
            // Only 1xx and 3xx responses are retried; 4xx and 5xx are returned to the caller like
            // success.
            if (response != null) {
                // Return the response on success or on a status code of 400 or above.
                if((response.code) in 200..299
                    || (response.code) >=400) {
                    return response
                }
            }
            // A retried 1xx or 3xx response is never closed here unless terminate is set.
            backOffCall(response)
        } while (backoff.getRetries() > 0 && !terminate)

        // return a null object if it reaches this point and the backoff ran out
        return null

    }

    /**
     * Adds the headers to the request.
     *
     * @param requestBuilder the request builder to add the headers to
     */
    fun prepare(requestBuilder: Request.Builder) {

        // Each header is added, not set, so a header already on the builder is kept alongside.
        headers.forEach({
            requestBuilder.addHeader(it.key, it.value)
        })
    }

    /**
     * Checks if the network is connected
     *
     * @return boolean returns true if network is connected
     */
    fun isNetworkAvailable(): Boolean {
        val mContext = AsdkContextProvider.context
        val mConnectivityManager = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var mConnected = false
        // check if running on Android 6.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // check for network availability
            val nwCaps = mConnectivityManager.getNetworkCapabilities(mConnectivityManager.activeNetwork)
            // Other transports, such as Bluetooth, count as no network.
            if (nwCaps != null && (nwCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        nwCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        nwCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                        nwCaps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)))
                mConnected = true
        } else {
            val mNetworkInfo = mConnectivityManager.activeNetworkInfo
            mConnected = mNetworkInfo != null && mNetworkInfo.isConnected
        }

        return mConnected
    }

    /**
     * Programmatically turn on or off follow redirects
     * Must be called before submitting request
     */
    @Keep
    fun setFollowRedirects(followRedirects: Boolean): NetworkCallable<T> {

        // Only this callable's client takes the new redirect setting: its substitute client, or a
        // copy of the shared one that becomes its substitute; other NetworkCallables keep theirs.
        val activeClient = substituteClient ?: client
        val modClient = activeClient.newBuilder()
        modClient.followRedirects(followRedirects)
        modClient.followSslRedirects(followRedirects)

        substituteClient = modClient.build()
        return this
    }

    //region "apply" methods
    /**
     * Applies a url to the network callable.
     *
     * @param url String url
     * @return NetworkCallable<T>
     */
    fun applyUrl(url: String): NetworkCallable<T> {
        this.url = url
        return this
    }

    /**
     * Adds payload to the network callable.
     *
     * @param payload the payload to add
     * @return NetworkCallable<T> NetworkCallable with payload
     */
    fun applyPayload(payload: String): NetworkCallable<T> {
        this.payload = payload
        return this
    }

    /**
     * Replaces the headers of the network callable.
     *
     * @param pHeaders the headers to add to the NetworkCallable
     * @return NetworkCallable<T> NetworkCallable with headers
     */
    fun applyHeaders(pHeaders: Map<String, String>): NetworkCallable<T> {
        // Replaces all earlier headers, including ones added with addHeader.
        this.headers.clear()
        this.headers.putAll(pHeaders)
        return this
    }

    /**
     * Adds a header to the network callable.
     *
     * @param key the key to the header
     * @param value the value to the header
     * @return NetworkCallable<T> NetworkCallable with the header
     */
    fun applyHeaders(key: String, value: String): NetworkCallable<T> {
        this.headers[key] = value
        return this
    }

    /**
     * Applies number of retries to the back off.
     *
     * @param retries int number of retries
     * @return NetworkCallable<T>
     */
    fun applyNumberOfRetries(retries: Int): NetworkCallable<T> {
        backoff.setRetries(retries)
        return this
    }

    /**
     * Applies back off.
     *
     * @param backoff Backoff back off
     * @return NetworkCallable<T>
     */
    fun applyBackoff(backoff: Backoff): NetworkCallable<T> {
        this.backoff = backoff
        return this
    }

    fun applyRequestMethod(reqMethod : String) : NetworkCallable<T> {
        requestMethod = reqMethod
        return this
    }

    fun applyKeepAlive(keepAlive: Boolean): NetworkCallable<T> {
        this.keepAlive = keepAlive
        return this
    }

    fun setTimeouts(connect: Long, read: Long): NetworkCallable<T> {
        connectTimeout = connect
        readTimeout = read
        return this
    }

    fun setChunkedMode(chunkSize: Int): NetworkCallable<T> {
        this.chunkSize = chunkSize
        return this
    }

    @Throws(ASDKException::class)
    fun addHeader(key: String, value: String) {
        headers[key] = value
    }

    /**
     * Returns this networkCallable as an Observable.
     *
     * @return Observable<Any>
     */
    override fun asObservable(): Observable<Any> {
        // Runs call() on subscription; a null result completes with no item, and failures arrive
        // through onError.
        return Observable.create<Any> { emitter ->
            try {
                val result = call()
                if (result != null) {
                    emitter.onNext(result)
                }
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
    }

    /**
     * Logs all network call information
     *
     * @param url String  the url for this request
     * @param requestHeaders  Headers  the request header fields
     * @param requestPayloads  String the command payloads
     * @param response  Response the response of the call
     * @param requestTiming  Long the time the call took in ms
     * @throws IOException IOException class
     */
    @Throws(IOException::class)
    private fun printNetworkCall(
        url: String,
        requestHeaders: Headers,
        requestPayloads: String?,
        response: Response?,
        requestTiming: Long
    ) {

        val toLog: StringBuilder = StringBuilder()

        toLog.append("\n<----------------- Network Call: ----------------->\n")
        toLog.append("Url:  " + url + "\n")
        toLog.append(requestHeaders.toString())

        requestPayloads?.let {
            // Any JSON payload is printed, an object or the array of a multi request; one that is
            // not JSON is logged as given.
            try {
                val el: JsonElement = JsonParser.parseString(it)
                val gb = GsonBuilder()
                val g = gb.disableHtmlEscaping().setPrettyPrinting().create()
                val newPayload = g.toJson(el)
                toLog.append("Req Body: " + newPayload + "\n")
            } catch (e: Exception) {
                toLog.append("Req Body: " + it + "\n")
            }
        }

        // Can't pretty print a text/html response...so just log it.
        toLog.append("\nRes Code: ${response?.code} ")
        response?.let {
            // Peeks up to 16 KiB so the body is still unread for the caller.
            val peeked = it.peekBody(16 * 1024L)
            try {
                val el: JsonObject = JsonParser.parseString(peeked.string()).asJsonObject
                val gb = GsonBuilder()
                val g = gb.disableHtmlEscaping().setPrettyPrinting().create()
                val newPayload = g.toJson(el)
                toLog.append("\nRes Body: $newPayload")
            } catch (e: Exception) {
                // Falls back to the ResponseBody object's own string form when the body is not a
                // JSON object.
                toLog.append("\nRes Body: $peeked")
            }
        }

        toLog.append("\nReq Time: " + requestTiming + "ms")
        toLog.append("\n<----------------- End Call:     ----------------->\n")

        AsdkLog.d(toLog.toString())
    }

    @Throws(IOException::class)
    private fun recordResponse(response : Response) {
        val code = response.code
        // Time between sending the request and receiving the response headers, in ms, as reported
        // by OkHttp.
        val timing = response.receivedResponseAtMillis - response.sentRequestAtMillis
        val url = response.request.url
        val requestPayload = payload

        // Peeks at most 4096 bytes so the body can still be consumed later.
        val peeked = response.peekBody(4096)

        val responseBody = peeked.string()

        val logString = StringBuilder()
            .append("HTTP Code: ").append(code).append(" - Timing: ").append(timing)
            .append("ms\nUrl: ").append(url)
            .append("\n  Request body: ").append(requestPayload)
            .append("\n  Response body: ").append(responseBody)
            .append("\n").toString()

        val af =
            AsdkFileLogger
                .getTmoFileLogger(
                    AsdkContextProvider.context,
                    javaClass.simpleName
                )

        af?.appendString(logString)

    }

    private fun rewriteUrl(urlStr: String): Uri {

        val originalUri = Uri.parse(urlStr)
        if( originalUri == null) return Uri.EMPTY

        val queryParamNames: Set<String> = originalUri.queryParameterNames
        val targetUri = Uri.EMPTY.buildUpon()

        // Only URLs with a query are rebuilt, with parameters sorted by name, so the same
        // parameters in any order produce the same URL.
        if( queryParamNames.isNotEmpty()) {

            targetUri.scheme(originalUri.scheme)
            targetUri.authority(originalUri.authority)

            originalUri.pathSegments.forEach {
                targetUri.appendPath(it)
            }

            queryParamNames.toTypedArray().also {
                it.sort()
            }.forEach {
                // Only the first value of each name is kept, so repeated parameters lose their
                // later values.
                targetUri.appendQueryParameter(it, originalUri.getQueryParameter(it))
            }

            return targetUri.build()
        }
        return originalUri
    }
    //endregion

    companion object {

        private const val DEBUG = false

        private const val CONNECT_TIMEOUT_MS = 15000L
        private const val READ_TIMEOUT_MS = 15000L
        private const val DEFAULT_RETRY_COUNT = 3
        private const val DEF_RETRY_PERCENT = 0.25
        private const val TAG = "NetworkCallable"
        private const val TOO_FING_LONG_MS = 60000L
        private val JSON = "application/json".toMediaType()
        private val gson: Gson? = null
        private val ERR_CODES = intArrayOf(502, 405, 408, 400, 413, 403, 200, 410, 301, 408, 204, 504, 411, 414, 404, 205)
        /**
         * Shared by every instance without a substitute client.
         */
        private lateinit var client: OkHttpClient

        init {
            client =
                OkHttpClient().newBuilder()
                    .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .writeTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .build()
        }

        /**
         * Creates an okhttp client to use the network...
         */
        @Keep
        fun createNewClientFromNetwork(network: Network): OkHttpClient? {
            try {

                val builder: OkHttpClient.Builder = client.newBuilder()

                builder.socketFactory(network.socketFactory)
                builder.retryOnConnectionFailure(true)

                // Two seconds for connect and for the whole call overrides the 15-second inherited
                // connect timeout; the call timeout also ends slow reads.
                builder.connectTimeout(Duration.ofSeconds(2))
                builder.callTimeout(Duration.ofSeconds(2))

                return builder.build()
            } catch (e: Exception) {
                AsdkLog.d(e.message ?: e::class.java.simpleName)
                return null
            }

        }
    }
}
