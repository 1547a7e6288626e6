package com.evdaro.ms.smf.oauth

import android.content.Context

/**
 * Storage for OAuth tokens. Lookups may return an expired token when it still has a refresh token,
 * so callers should check isValid before using the result.
 */
interface OAuthTokenStore {
    /**
     * Get an OAuthToken for the given grant type, if available
     * @param grantType Represents which method this token is used to login
     * @return Valid OAuthToken otherwise null if one is not found
     */
    fun getAccessTokenForGrant(grantType: String): OAuthToken?

    /**
     * Get an OAuthToken that includes the scope passed in
     * @param scope Scope the token must include
     * @return Valid OAuthToken otherwise null if one is not found
     */
    fun getAccessTokenForScope(scope: String): OAuthToken?

    /**
     * Remove the access token that was passed in
     * @param token OAuthToken to remove from the store
     * @return True if successfully removed from the store, otherwise false
     */
    fun removeAccessToken(token: OAuthToken): Boolean

    /**
     * Save the passed in token to the store
     * @param token OAuthToken to store
     * @return True if successfully saved, otherwise false
     */
    fun saveAccessToken(token: OAuthToken): Boolean

    /**
     * Returns the shared store implementation for the given context.
     */
    companion object {
        fun get(context: Context): OAuthTokenStore =
            OAuthTokenStoreImpl.get(context)
    }
}
