/*
 * Keeps a process-wide list of OAuth tokens in memory and mirrors it to private SharedPreferences.
 * Each entry maps an encrypted token key to the encrypted JSON of the whole token. The first call
 * to get builds the single instance, and its init block decrypts and parses every stored value
 * into the shared list. Every save or remove changes the list and then rewrites all the
 * preferences through persistTokens. The lookup methods copy the list before looping, because they
 * may remove expired tokens that cannot be refreshed while they search.
 */
package com.evdaro.ms.smf.oauth

import android.content.Context
import android.content.SharedPreferences
import com.evdaro.ms.smf.internal.util.decrypt
import com.evdaro.ms.smf.internal.util.encrypt
import java.lang.ref.WeakReference
import logging.TreeLogger

class OAuthTokenStoreImpl private constructor(context: Context) : OAuthTokenStore {

    /**
     * If this reference is cleared, persistTokens returns false and writes nothing.
     */
    private var contextRef: WeakReference<Context> = WeakReference(context.applicationContext)

    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    init {
        // tokens belongs to the companion object, so building an instance resets the list before
        // it is filled from storage.
        tokens = arrayListOf()

        val valueMap = preferences.all

        if (valueMap == null || valueMap.isEmpty()) {
            TreeLogger.debug("Token list was empty on init (within %s)", context.packageName)
        } else {
            // Every stored value must be a String, or the cast throws. An empty decrypt result
            // counts as a failure and is skipped. Keys are not read back.
            for ((_, value) in valueMap) {
                val salt = value as String
                val temp = decrypt(context, salt)

                if (temp.isEmpty()) {
                    TreeLogger.info("FATAL ERROR: Failed to decrypt token! (within %s)", context.packageName)
                } else {
                    val token = OAuthTokenImpl.fromJsonString(context, temp)

                    if (token == null) {
                        TreeLogger.info("OAuthToken not properly formatted when parsing through list (within %s)",
                                context.packageName)
                    } else {
                        tokens.add(token)
                    }
                }
            }

            TreeLogger.debug("Loaded %s tokens (within %s)", tokens.size, context.packageName)
        }
    }

    @Synchronized
    private fun persistTokens(): Boolean {
        // clear and the put calls are only staged. Nothing changes on disk until commit, so
        // returning early when the context is gone drops the whole edit.
        preferences.edit().run {
            clear()

            val context = contextRef.get() ?: return false

            for (token in tokens) {
                TreeLogger.debug("Saving token (within %s)", context.packageName)

                // First, store the key for storage
                val key = encrypt(context, token.tokenKey)

                // Now encrypt the entire token
                val value = encrypt(context, token.toJsonString())

                if (key.isEmpty() || value.isEmpty()) {
                    TreeLogger.info("Problem saving token (within %s)", context.packageName)

                    continue
                }

                putString(key, value)
            }

            // commit writes synchronously and reports whether the write succeeded.
            return commit()
        }
    }

    @Synchronized
    override fun getAccessTokenForGrant(grantType: String): OAuthToken? {
        if (grantType.isEmpty()) {
            TreeLogger.info("Grant type was empty (within %s)", contextRef.get()?.packageName)

            return null
        }

        // Iterates over a copy because removeAccessToken changes the shared list during the loop.
        val tokens = ArrayList(tokens)

        for (token in tokens) {
            if (grantType == token.grantType) {
                // If the token is valid, return the token
                if (token.isValid()) {
                    return token
                }

                // If the token has a refresh token, return the token to be refreshed
                if (!token.refreshToken.isNullOrEmpty()) {
                    return token
                }

                // Remove the token, since its invalid, and we can't refresh
                removeAccessToken(token)
            }
        }

        TreeLogger.debug("Failed to find a token for grant type=%s (within %s)", grantType, contextRef.get()?.packageName)

        return null
    }

    @Synchronized
    override fun getAccessTokenForScope(scope: String): OAuthToken? {
        if (scope.isEmpty()) {
            TreeLogger.info("Scope was empty (within %s)", contextRef.get()?.packageName)

            return null
        }

        for (token in ArrayList(tokens)) {
            // Tokens with no scopes are skipped without being checked or removed.
            if (token.scopes.isEmpty()) {
                continue
            }

            if (token.scopes.contains(scope)) {
                // If the token is valid, return it
                if (token.isValid()) {
                    return token
                }

                val refreshToken = token.refreshToken

                // If the token has a refresh token, return the token to be refreshed
                if (!refreshToken.isNullOrEmpty()) {
                    return token
                }

                // Remove the token, since its invalid, and we can't refresh
                removeAccessToken(token)
            }
        }

        TreeLogger.debug("Failed to find a token for scope=%s (within %s)", scope, contextRef.get()?.packageName)

        return null
    }

    @Synchronized
    override fun removeAccessToken(token: OAuthToken): Boolean =
         if (tokens.remove(token)) {
            persistTokens()
        } else {
            TreeLogger.info("Failed to remove token (within %s)", contextRef.get()?.packageName)

            false
        }


    @Synchronized
    override fun saveAccessToken(token: OAuthToken): Boolean =
        if (tokens.add(token)) {
            persistTokens()
        } else {
            TreeLogger.info("Failed to save token (within %s)", contextRef.get()?.packageName)

            false
        }


    companion object {
        private const val PREFERENCES_NAME = "oauth"

        @Volatile
        private var instance: OAuthTokenStoreImpl? = null
        private var tokens: ArrayList<OAuthToken> = ArrayList()

        /**
         * Uses double-checked locking. Only the first call's context builds the store, and later
         * calls return the same instance without using their context.
         */
        fun get(context: Context): OAuthTokenStore {
            return instance ?: synchronized(this) {
                instance ?: OAuthTokenStoreImpl(context).also {
                    instance?.contextRef = WeakReference(context)
                    instance = it
                }
            }
        }
    }

}
