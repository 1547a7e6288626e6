/*
 * Checks connectivity, switches the OTA default network on or off, and reads, sets or resets a
 * global HTTP proxy through local service calls, all from one process-wide instance. The
 * connectivity and OTA checks go to the system ConnectivityManager and to NetworkManager, and OTA
 * changes are only attempted when this app is the framework client package. Each proxy call by
 * client id and secret gets a token, refreshes it once after a RecoverableAuthException, and hands
 * it to the token overload. That overload fills a Bundle and sends request 104, 102 or 103 through
 * sprintServices.local, but only when the client API level is at least 4.
 */
package com.evdaro.ms.smf.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.ProxyInfo
import android.os.Bundle
import android.telephony.TelephonyManager
import com.evdaro.ms.smf.BaseManager
import com.evdaro.ms.smf.ServiceConnector
import com.evdaro.ms.smf.SprintServices
import com.evdaro.ms.smf.exceptions.ClientException
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.internal.util.Carrier
import com.evdaro.ms.smf.internal.util.NetworkManager
import com.evdaro.ms.smf.internal.util.PackageUtils
import com.evdaro.ms.smf.oauth.OAuthToken
import java.lang.ref.WeakReference
import logging.TreeLogger
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from the companion's get. Every helper below
 * is fetched with the application context rather than the caller's context.
 */
class ConnectionManagerImpl private constructor(context: Context) : BaseManager(context.applicationContext),
        ConnectionManager {

    private val connector: ServiceConnector = ServiceConnector.get(context.applicationContext)
    private val networkManager: NetworkManager = NetworkManager.getInstance(context.applicationContext)
    private val sprintServices: SprintServices = SprintServices.get(context.applicationContext)
    /**
     * This starts as the application context; get replaces it, at creation only, with a weak
     * reference to the context the first caller passed.
     */
    private var contextRef: WeakReference<Context> = WeakReference(context.applicationContext)

    override fun hasNetworkConnection(): Boolean {

        // If the system returns no ConnectivityManager, the device is reported as having no
        // connection.
        val context = connector.context
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                ?: return false

        val netInfo = connectivityManager.activeNetworkInfo
        // This is true only when an active network exists and reports itself connected; the checks
        // below can only turn it to false.
        var isConnected = netInfo != null && netInfo.isConnected

        //Current work around for OTA network being active but has no network connection
        if (isConnected && netInfo != null && netInfo.type == ConnectivityManager.TYPE_MOBILE) {
            TreeLogger.verbose("Network type %s", netInfo.subtype)
            // Only the CDMA and EVDO subtypes are checked. For example, a connected EVDO_A link
            // whose MDN contains "000000", while hasInternalInternet() is false, is reported as
            // not connected.
            when (netInfo.subtype) {
                TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B -> {
                    val mdn = Carrier.get(connector.context).cdmaMdn
                    TreeLogger.verbose("mdn %s", mdn)
                    // The empty check runs first, so a blank MDN never overrides the connected
                    // result.
                    if (mdn.isNotEmpty() && mdn.contains("000000") && !networkManager.hasInternalInternet()) {
                        isConnected = false
                    }
                }
            }
        }

        return isConnected
    }

    override fun isDefaultNetworkOta(): Boolean {
        val context = connector.context
        val pkgName = PackageUtils.getFrameworkClientPackage(context)
        // Returns false when the framework client package is null, empty or not this app. Because
        // of short-circuiting, NetworkManager is only asked when this app is the client.
        return !pkgName.isNullOrEmpty() && pkgName == context.packageName
                && networkManager.isDefaultNetworkOta
    }

    override fun releaseOtaAsDefaultNetwork(): Boolean {
        val context = connector.context
        val pkgName = PackageUtils.getFrameworkClientPackage(context)
        // removeOtaAsDefaultNetwork runs only after the package gate passes, so other apps cause
        // no change and get false.
        return !pkgName.isNullOrEmpty() && pkgName == context.packageName && networkManager.removeOtaAsDefaultNetwork()
    }

    override fun requestOtaAsDefaultNetwork(): Boolean {
        val context = connector.context
        val pkgName = PackageUtils.getFrameworkClientPackage(context)
        // The same package gate applies, so setOtaAsDefaultNetwork is never called for a
        // non-client app.
        return !pkgName.isNullOrEmpty() && pkgName == context.packageName && networkManager.setOtaAsDefaultNetwork()
    }

    @Throws(GenericErrorException::class, MissingParameterException::class,
            UnrecoverableAuthException::class, ClientException::class)
    /**
     * Returns null when retrieveToken gives no token. Exceptions other than
     * RecoverableAuthException propagate to the caller.
     */
    override fun getGlobalProxy(clientId: String, clientSecret: String): ProxyInfo? {

        var token: OAuthToken? = null
        try {
            token = retrieveToken(clientId, clientSecret)
            TreeLogger.verbose("getGlobalProxy(): Token is: %s", token)
            if (token != null) {
                return getGlobalProxy(token)
            }
        } catch (e: RecoverableAuthException) {
            TreeLogger.error(e, "getGlobalProxy(): Refreshing Token")
            try {

                // The token is still null here if retrieveToken itself threw. In that case no
                // refresh happens, so only a failure inside the token overload leads to one
                // refresh and one retry.
                token = if (token == null) {
                    null
                } else {
                    refreshToken(token)
                }
                //if we have a refreshed auth token attempt to get the proxy
                if (token != null) {
                    return getGlobalProxy(token)
                }
            } catch (e1: RecoverableAuthException) {
                //handled below if token is null
            }

        }

        TreeLogger.verbose("getGlobalProxy(): returning NULL")
        return null
    }

    @Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class,
            UnrecoverableAuthException::class, ClientException::class)
    /**
     * A null token is allowed. The Bundle then carries no "smf_oauth_token" entry and goes to the
     * service without it.
     */
    override fun getGlobalProxy(token: OAuthToken?): ProxyInfo? {
        val ret: JSONObject

        val globalProxyArgs = Bundle()

        if (token != null) {
            globalProxyArgs.putString("smf_oauth_token", token.toJsonString())
        }

        // A get request carries an explicit null under "globalProxy" and a callingPackageName
        // entry.
        globalProxyArgs.putParcelable("globalProxy", null)
        globalProxyArgs.putString("callingPackageName", connector.context.packageName)

        // Below client API level 4 the service is not called and null is returned. A null reply
        // from request 104 also returns null.
        if (sprintServices.clientApiLevel >= 4) {
            // 104: get global proxy request
            ret = sprintServices.local(104, globalProxyArgs)
                    ?: return null

            try {
                // The reply's "globalProxy" field is itself a JSON string, so it is parsed a
                // second time into its own object.
                val proxyJson = ret.getString("globalProxy")
                val jProxyInfo = JSONObject(proxyJson)
                TreeLogger.verbose("getGlobalProxy(): jProxyInfo is: %s", jProxyInfo)

                val hostname = "proxyHost"
                // A missing or JSON-null proxyHost gives null. A missing proxyPort makes getInt
                // throw, which is caught below and also gives null.
                return if (jProxyInfo.has(hostname) && !jProxyInfo.isNull(hostname)) {
                    val proxyHost = jProxyInfo.getString(hostname)
                    val proxyPort = jProxyInfo.getInt("proxyPort")
                    // optString returns an empty string when the key is absent, and that empty
                    // string leads to a proxy with no exclusion list.
                    val proxyExclList = jProxyInfo.optString("proxyExclList")

                    var exclList: List<String>? = null
                    if (proxyExclList.isNullOrEmpty()) {
                        exclList = null
                    } else {
                        // Splits on commas, dropping spaces around each comma, then cuts off
                        // trailing empty entries. For example, "a.com , b.com," becomes [a.com,
                        // b.com, ""]; the last non-empty index is 1, so take(2) keeps [a.com,
                        // b.com].
                        val linkList = proxyExclList.split(Regex("""\s*,\s*"""))
                        exclList = linkList.take(linkList.indexOfLast { it.isNotEmpty() } + 1)
                    }

                    // A list that is empty after trimming falls back to the two-argument builder.
                    // For example, "," splits to ["", ""], indexOfLast gives -1, and take(0)
                    // returns an empty list.
                    if (exclList != null && exclList.isNotEmpty()) {
                        ProxyInfo.buildDirectProxy(proxyHost, proxyPort, exclList)
                    } else {
                        ProxyInfo.buildDirectProxy(proxyHost, proxyPort)
                    }
                } else {
                    // force getGlobalProxy to return NULL if no legit PROXY is specified
                    null
                }
            } catch (e: JSONException) {
                // Malformed JSON is logged and not rethrown, so the method ends at the final
                // return of null.
                TreeLogger.error(e, "getGlobalProxy(): JSONObject issue:")
            }

        }

        return null
    }

    @Throws(GenericErrorException::class, MissingParameterException::class,
            UnrecoverableAuthException::class, ClientException::class)
    /**
     * This follows the same retrieve, refresh-once and retry flow as the get overload, but the
     * failure result here is false instead of null.
     */
    override fun resetGlobalProxy(clientId: String, clientSecret: String): Boolean {

        var token: OAuthToken? = null
        try {
            token = retrieveToken(clientId, clientSecret)
            TreeLogger.verbose("resetGlobalProxy(): Token is: %s", token)
            if (token != null) {
                return resetGlobalProxy(token)
            }
        } catch (e: RecoverableAuthException) {
            TreeLogger.error(e, "resetGlobalProxy(): Refreshing Token")
            try {

                token = if (token == null) {
                    null
                } else {
                    refreshToken(token)
                }
                //if we have a refreshed auth token attempt to reset the proxy
                if (token != null) {
                    return resetGlobalProxy(token)
                }
            } catch (e1: RecoverableAuthException) {
                //Nothing else to do here
            }

        }

        TreeLogger.verbose("resetGlobalProxy(): returning FALSE")
        return false
    }

    @Throws(GenericErrorException::class, MissingParameterException::class,
            UnrecoverableAuthException::class, ClientException::class)
    /**
     * This uses the same token flow as the other overloads, passing the proxy through unchanged.
     * It returns false when no token can be obtained or the refreshed retry fails again.
     */
    override fun setGlobalProxy(clientId: String, clientSecret: String, proxy: ProxyInfo): Boolean {

        var token: OAuthToken? = null
        try {
            token = retrieveToken(clientId, clientSecret)
            TreeLogger.verbose("setGlobalProxy(): Token is: %s", token)
            if (token != null) {
                return setGlobalProxy(token, proxy)
            }
        } catch (e: RecoverableAuthException) {
            TreeLogger.error(e, "setGlobalProxy(): Refreshing Token")
            try {

                token = if (token == null) {
                    null
                } else {
                    refreshToken(token)
                }
                //if we have a refreshed auth token attempt to set the proxy
                if (token != null) {
                    return setGlobalProxy(token, proxy)
                }
            } catch (e1: RecoverableAuthException) {
                //handled below if token is null
            }

        }

        TreeLogger.verbose("setGlobalProxy(): returning FALSE")
        return false
    }

    @Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class,
            UnrecoverableAuthException::class, ClientException::class)
    /**
     * Success means only that request 102 returned a non-null reply; the content of that reply is
     * not examined.
     */
    override fun setGlobalProxy(token: OAuthToken?, proxy: ProxyInfo): Boolean {
        val globalProxyArgs = Bundle()

        if (token != null) {
            globalProxyArgs.putString("smf_oauth_token", token.toJsonString())
        }

        // The ProxyInfo is added to the Bundle as a Parcelable under "globalProxy".
        globalProxyArgs.putParcelable("globalProxy", proxy)
        globalProxyArgs.putString("callingPackageName", connector.context.packageName)

        if (sprintServices.clientApiLevel >= 4) {
            // 102: set global proxy request
            return sprintServices.local(102, globalProxyArgs) != null
        }

        return false
    }

    @Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class,
            UnrecoverableAuthException::class, ClientException::class)
    /**
     * A reset request sends null under "globalProxy" and counts any non-null reply to request 103
     * as success.
     */
    override fun resetGlobalProxy(token: OAuthToken?): Boolean {
        val globalProxyArgs = Bundle()

        if (token != null) {
            globalProxyArgs.putString("smf_oauth_token", token.toJsonString())
        }

        globalProxyArgs.putParcelable("globalProxy", null)
        globalProxyArgs.putString("callingPackageName", connector.context.packageName)

        if (sprintServices.clientApiLevel >= 4) {
            // 103: reset global proxy request
            return sprintServices.local(103, globalProxyArgs) != null
        }

        return false
    }

    companion object {

        @Volatile
        private var cachedInstance: ConnectionManagerImpl? = null

        /**
         * Double-checked locking: the first read takes no lock, and the check is repeated inside
         * synchronized so that only one instance is ever built. On later calls the context
         * argument is ignored.
         */
        fun get(context: Context): ConnectionManager {
            //double lock pattern
            var instance: ConnectionManagerImpl? = cachedInstance
            if (null == instance) {
                synchronized(this) {
                    instance = cachedInstance
                    if (null == instance) {
                        instance = ConnectionManagerImpl(context)
                        cachedInstance = instance
                        instance!!.contextRef = WeakReference(context)
                    }
                }
            }
            // On both paths the instance is non-null here: either it was read from the cache or it
            // was just assigned under the lock.
            return instance!!
        }
    }
}
