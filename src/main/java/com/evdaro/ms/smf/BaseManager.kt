package com.evdaro.ms.smf

import android.content.Context
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.oauth.OAuthToken
import com.evdaro.ms.smf.oauth.OAuthTokenStore
import java.lang.ref.WeakReference
import logging.TreeLogger

/**
 * Holds the OAuth services and token store built by the last retrieveToken call, so refreshToken
 * does nothing and returns null until retrieveToken has run once.
 */
@Suppress("unused", "MemberVisibilityCanBePrivate")
abstract class BaseManager internal constructor(context: Context) {
    /**
     * Weak reference to the application context, so a manager kept alive longer than expected does
     * not pin the context in memory.
     */
    private val contextRef: WeakReference<Context>

    private var oAuthServices: OAuthServices? = null
    private var tokenStore: OAuthTokenStore? = null

    /**
     * Constructor for manager base.
     *
     * @param context context to use.
     */
    init {
        contextRef = WeakReference(context.applicationContext)
    }

    /**
     * Refreshes the tokens inside Smf. These tokens get used by most other manager calls.
     *
     * @param token OAuth Token.
     * @return Refreshed OAuth Token.
     */
    @Throws(GenericErrorException::class)
    fun refreshToken(token: OAuthToken): OAuthToken? {
        // The stale token is dropped from the store first, so a later retrieveToken cannot hand it
        // back as the cached token.
        tokenStore?.removeAccessToken(token)
        return oAuthServices?.requestClientCredentialsToken()
    }

    /**
     * Retrieves the OAuth token from Smf.
     *
     * @param clientId id of the client reaching Smf.
     * @param clientSecret secret of the client reaching Smf.
     * @return OAuth Token.
     */
    @Throws(GenericErrorException::class)
    fun retrieveToken(clientId: String, clientSecret: String): OAuthToken? {
        val value = contextRef.get()
        // A cleared context reference leaves both fields null, and the method then returns null
        // instead of throwing.
        oAuthServices = value?.let { OAuthServices(it).setClientId(clientId).setClientSecret(clientSecret) }
        tokenStore = value?.let { it -> OAuthTokenStore.get(it) }
        // Only tokens stored under the "client_credentials" grant are reused; an expired one is
        // removed before a new one is requested.
        val token = tokenStore?.getAccessTokenForGrant("client_credentials")
        var validToken: OAuthToken? = null
        if (token == null) {
            TreeLogger.debug("retrieveToken(): Token is NULL")
            validToken = oAuthServices?.requestClientCredentialsToken()
        } else if (token.isValid()) {
            validToken = token
        } else {
            tokenStore?.removeAccessToken(token)
            validToken = oAuthServices?.requestClientCredentialsToken()
        }
        return validToken
    }
}
