package com.evdaro.ms.smf.network

import android.annotation.TargetApi
import android.content.Context
import android.net.ProxyInfo
import android.os.Build
import com.evdaro.ms.smf.exceptions.ClientException
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken

/**
 * Carrier connectivity and global HTTP proxy operations. The proxy calls come in two forms: one
 * takes client credentials and gets its own token, the other takes a token the caller already
 * holds.
 */
interface ConnectionManager {

    /**
     * Queries whether there is an active internet connection.
     *
     * @return true if the phone has an active internet connection
     */
    fun hasNetworkConnection(): Boolean

    /**
     * Queries whether OTA is the default network.
     *
     * @return true if OTA is the default network
     */
    fun isDefaultNetworkOta(): Boolean

    /**
     * Removes OTA as default network
     *
     * @return true if OTA was removed
     */
    fun releaseOtaAsDefaultNetwork(): Boolean

    /**
     * Requests OTA as the default network.
     *
     * @return true if OTA was requested
     */
    fun requestOtaAsDefaultNetwork(): Boolean

    /**
     * Gets the current HTTP proxy settings for the phone.
     *
     * @param clientId Client id
     * @param clientSecret Client secret
     * @return proxy information or NULL
     */
    @Throws(GenericErrorException::class, MissingParameterException::class,
            UnrecoverableAuthException::class, ClientException::class)
    /**
     * Returns null when no token can be obtained, when the service returns nothing, or when no
     * proxy host is set. The credential form never throws RecoverableAuthException.
     */
    fun getGlobalProxy(clientId: String, clientSecret: String): ProxyInfo?

    /**
     * Resets the HTTP proxy information for the phone.
     *
     * @param clientId Client id
     * @param clientSecret Client secret
     * @return true if successfully reset
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Throws(GenericErrorException::class, MissingParameterException::class,
            UnrecoverableAuthException::class, ClientException::class)
    /**
     * Returns false when no token can be obtained even after one refresh attempt.
     */
    fun resetGlobalProxy(clientId: String, clientSecret: String): Boolean

    /**
     * Sets an HTTP proxy for the phone.
     *
     * @param clientId Client id
     * @param clientSecret Client secret
     * @param proxy proxy to set
     * @return true if successfully set
     */
    @Throws(GenericErrorException::class, MissingParameterException::class,
            UnrecoverableAuthException::class, ClientException::class)
    fun setGlobalProxy(clientId: String, clientSecret: String, proxy: ProxyInfo): Boolean

    /**
     * Gets the current HTTP proxy settings for the phone.
     *
     * @param token OAuth token derived from successful oAuth call
     * @return proxy information or NULL
     */
    @Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class,
            UnrecoverableAuthException::class, ClientException::class)
    /**
     * A null token is allowed; the request is then sent without a token entry.
     */
    fun getGlobalProxy(token: OAuthToken?): ProxyInfo?

    /**
     * Sets an HTTP proxy for the phone.
     *
     * @param token OAuth token derived from successful oAuth call
     * @param proxy proxy to set
     * @return true if successfully set
     */
    @Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class,
            UnrecoverableAuthException::class, ClientException::class)
    fun setGlobalProxy(token: OAuthToken?, proxy: ProxyInfo): Boolean

    /**
     * Resets the HTTP proxy information for the phone.
     *
     * @param token OAuth token derived from successful oAuth call
     * @return true if successfully reset
     */
    @Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class,
            UnrecoverableAuthException::class, ClientException::class)
    /**
     * Returns false when the client API level is below 4 or the service returns no result.
     */
    fun resetGlobalProxy(token: OAuthToken?): Boolean

    /**
     * Every call returns the same process-wide instance, built from the application context of the
     * first caller.
     */
    companion object {

        /**
         * Static reference to obtain a ConnectionManager singleton.
         *
         * @param context context where getting component
         * @return ConnectionManager singleton
         */
        fun get(context: Context): ConnectionManager {
            // Delegates so callers depend only on the interface.
            return ConnectionManagerImpl.get(context)
        }
    }
}
