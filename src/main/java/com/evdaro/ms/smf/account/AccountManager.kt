package com.evdaro.ms.smf.account

import android.content.Context
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken
import com.evdaro.ms.smf.subscriber.SubscriberInfo

/**
 * The **AccountManager** interface is a representation of the related SMF APIs available to a consumer.
 *
 * See [AccountManagerImpl]
 */
interface AccountManager {
    /**
     * A single shared implementation backs every caller, whatever Context is passed in.
     */
    companion object {
        /**
         * **AccountManager** factory method used to construct an instance of the manager interface [AccountManager].
         * *Note: Only one instance of this interface is provided and the implementation is a singleton object.*
         *
         * @param [context] An Android [Context] object.
         *
         * @return The expected instance of this interface.
         */
        fun get(context: Context): AccountManager = AccountManagerImpl.get(context)
    }

    /**
     * Get the list of accounts.
     *
     * @param token The SMF OAuth access token.
     */
    @Throws(GenericErrorException::class, UnrecoverableAuthException::class, RecoverableAuthException::class,
        MissingParameterException::class)
    /**
     * Requests go out without over the air delivery unless the caller asks for it.
     */
    fun getAccounts(token: OAuthToken) = getAccounts(token, false)

    /**
     * Get the list of accounts.
     *
     * @param token The SMF OAuth access token.
     * @param useOta Whether to request over the air; only applied when the client API level is at least 6.
     */
    @Throws(GenericErrorException::class, UnrecoverableAuthException::class, RecoverableAuthException::class,
        MissingParameterException::class)
    /**
     * An empty list is returned when the client gives no response or no accounts array.
     */
    fun getAccounts(token: OAuthToken, useOta: Boolean): List<AccountInfo>

    /**
     * Get a list of subscribers under the given account.
     *
     * @param token The SMF OAuth access token.
     * @param ban The given account number to get subscriber details on.
     */
    @Throws(GenericErrorException::class, UnrecoverableAuthException::class, RecoverableAuthException::class,
        MissingParameterException::class)
    /**
     * Same as the three-argument form with over the air delivery turned off.
     */
    fun getAccountSubscribers(token: OAuthToken, ban: String): List<SubscriberInfo> {
        return getAccountSubscribers(token, ban, false)
    }

    /**
     * Get a list of subscribers under the given account.
     *
     * @param token The SMF OAuth access token.
     * @param ban The given account number to get subscriber details on.
     * @param useOta Whether to request over the air; only applied when the client API level is at least 6.
     */
    @Throws(GenericErrorException::class, UnrecoverableAuthException::class, RecoverableAuthException::class,
        MissingParameterException::class)
    /**
     * The account number is put into the request path as given, with no encoding.
     */
    fun getAccountSubscribers(token: OAuthToken, ban: String, useOta: Boolean = false): List<SubscriberInfo>
}
