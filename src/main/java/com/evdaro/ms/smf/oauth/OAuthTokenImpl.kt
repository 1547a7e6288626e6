/*
 * Holds one OAuth token and converts it to and from org.json objects and JSON strings, keeping the
 * secret only in encrypted form. Parsing builds an instance through the private constructor and
 * assigns each field inside an apply block. The private setters check that the key and type are
 * present, so a missing or empty value stops the parse. Serialization reads the public properties
 * back and writes them under the same JSON keys, so a saved token can be read in again. The token
 * store relies on these conversions and on equals when it saves, finds and removes tokens.
 */
package com.evdaro.ms.smf.oauth

import android.content.Context
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.internal.util.decrypt
import com.evdaro.ms.smf.internal.util.encrypt
import com.evdaro.ms.smf.internal.util.logException
import org.json.JSONException
import org.json.JSONObject
import logging.TreeLogger

/**
 * Holds oauth token information, keeping the token secret encrypted.
 */
class OAuthTokenImpl private constructor(context: Context) : OAuthToken {

    /**
     * The application context is kept because encrypt and decrypt need it on every read or write
     * of the secret.
     */
    private val context: Context = context.applicationContext
    /**
     * This encrypted string is the only copy of the secret that the object holds.
     */
    private var encryptedSecret: String? = null
    override var grantType = ""
    override var expiresIn: Long = 0
        private set
    override var issuedAt: Long = 0
        private set
    override var refreshToken: String? = null
        private set
    override var scopes = listOf<String>()
        private set
    override var tokenAlgorithm: String? = null
        private set

    /**
     * Each read passes the stored encrypted value through decrypt, and each write encrypts before
     * storing, so the plain secret is never kept in a field.
     */
    override var tokenSecret: String?
        get() = decrypt(context, encryptedSecret)
        private set(tokenSecret) {
            encryptedSecret = encrypt(context, tokenSecret)
        }

    private var valid: Boolean = false

    override var tokenKey: String? = null
        /**
         * Rejects null and empty keys by throwing IllegalArgumentException, which is not a
         * JSONException, so fromJsonObject does not catch it and it reaches the caller.
         */
        private set(tokenKey) {
            if (tokenKey.isNullOrEmpty()) {
                TreeLogger.info("Trying to set an empty token key")
                throw IllegalArgumentException("Token key cannot be empty")
            }

            field = tokenKey
        }

    override var tokenType: String? = null
        private set(tokenType) {
            if (tokenType.isNullOrEmpty()) {
                TreeLogger.info("Trying to set an empty token type")
                throw IllegalArgumentException("Token type cannot be empty")
            }

            field = tokenType
        }

    /**
     * Compares the nine public fields other than tokenSecret, so two tokens that differ only in
     * their secret are equal. The store's removeAccessToken finds its entry through this check.
     */
    override fun equals(other: Any?): Boolean =
        (other is OAuthToken) &&
                other.issuedAt == issuedAt &&
                other.scopes == scopes &&
                other.expiresIn == expiresIn &&
                other.grantType == grantType &&
                other.refreshToken == refreshToken &&
                other.tokenAlgorithm == tokenAlgorithm &&
                other.tokenType == tokenType &&
                other.tokenKey == tokenKey


    override fun hasRefreshToken(): Boolean =
            !refreshToken.isNullOrEmpty()

    override fun hasScope(scope: String): Boolean =
        scopes.contains(scope)

    /**
     * Both values are in seconds. For example, with issuedAt 1000 and expiresIn 3600, the token is
     * valid until the clock reaches 4600 seconds.
     */
    override fun isValid(): Boolean =
            (expiresIn + issuedAt) > System.currentTimeMillis() / 1000

    override fun hashCode(): Int {
        var result = context.hashCode()
        result = 31 * result + issuedAt.hashCode()
        result = 31 * result + scopes.hashCode()
        result = 31 * result + expiresIn.hashCode()
        result = 31 * result + grantType.hashCode()
        result = 31 * result + (refreshToken?.hashCode() ?: 0)
        result = 31 * result + (tokenAlgorithm?.hashCode() ?: 0)
        result = 31 * result + (tokenKey?.hashCode() ?: 0)
        result = 31 * result + (tokenType?.hashCode() ?: 0)

        return result
    }

    /**
     * Returns null only when toJsonObject fails, because this instance is never null.
     */
    override fun toJsonString(): String? {
        val result = toJsonObject(this)

        return if (result == null) {
            result
        } else {
            result.toString()
        }
    }

    companion object {
        private val TAG = "SMF_${OAuthTokenImpl::class.java.simpleName}"

        // Internal (JSON) string constants
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_ALGORITHM = "algorithm"
        private const val KEY_EXPIRES_IN = "expires_in"
        private const val KEY_GRANT_TYPE = "grant_type"
        private const val KEY_ISSUED_AT = "issued_at"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_SCOPE = "scope"
        private const val KEY_SECRET = "secret"
        private const val KEY_TOKEN_TYPE = "token_type"

        /**
         * Read a SmfError and format a OAuthToken from it
         * @param exception A SmfError with the optional token string presumably
         * @return An OAuthToken parsed from the SmfError on success, otherwise null
         */
        @JvmStatic
        fun fromGenericErrorException(context: Context, exception: GenericErrorException?): OAuthToken? {
            // Try to create from the SmfError if possible
            val errorResponse = exception?.errorResponse

            if (errorResponse != null) {
                for (error in errorResponse.errors) {
                    // Only the first error with this code is used, and its message must hold the
                    // token JSON. Later errors are not checked.
                    if (error.code == 13) {
                        return fromJsonString(context, error.message)
                    }
                }
            }

            // Reached when the exception, its response or a matching error is missing.
            return null
        }

        /**
         * Get an OAuthToken from a jsonObject
         * @param jsonObject A jsonObject of an OAuthToken
         * @return An OAuthToken from the string if successful, otherwise null
         */
        @JvmStatic
        fun fromJsonObject(context: Context, jsonObject: JSONObject?): OAuthToken? {
            if (jsonObject == null) {
                TreeLogger.info("JSONObject was null")

                return null
            }

            // getLong and getString throw JSONException when expires_in, access_token or
            // token_type is missing, and the parse then returns null.
            return try {
                val result = OAuthTokenImpl(context.applicationContext).apply {
                    expiresIn = jsonObject.getLong(KEY_EXPIRES_IN)
                    grantType = jsonObject.optString(KEY_GRANT_TYPE, "")
                    // If issued_at is missing, the current time in seconds is used, so the token's
                    // lifetime counts from when it was parsed.
                    issuedAt = jsonObject.optLong(KEY_ISSUED_AT, System.currentTimeMillis() / 1000)
                    tokenAlgorithm = jsonObject.optString(KEY_ALGORITHM, "")
                    // An empty access_token passes getString but fails the setter with
                    // IllegalArgumentException. Only the broad catch in fromJsonString handles
                    // that exception.
                    tokenKey = jsonObject.getString(KEY_ACCESS_TOKEN)
                    tokenSecret = jsonObject.optString(KEY_SECRET, "")
                    tokenType = jsonObject.getString(KEY_TOKEN_TYPE)
                    // A missing refresh_token becomes an empty string, so hasRefreshToken returns
                    // false.
                    refreshToken = jsonObject.optString(KEY_REFRESH_TOKEN, "")

                    // Create from the scope
                    val scope = jsonObject.optString(KEY_SCOPE)
                    if (!scope.isNullOrEmpty()) {
                        // Scopes are separated by spaces, and trailing empty pieces are dropped.
                        // For example, "read write " becomes [read, write].
                        scopes = listOf(*scope.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())
                    }
                }

                result
            } catch (exception: JSONException) {
                TreeLogger.error(exception, "fromJsonObject(): Error: %s Failed to parse token from json", "1034")
                logException(TAG, exception, "1034")

                null
            }

        }

        /**
         * Readback the JSON string as an OAuthToken
         * @param token JSON-looking string
         * @return The OAuthToken object represented by the String
         */
        @JvmStatic
        fun fromJsonString(context: Context, token: String?): OAuthToken?  {
            if (token.isNullOrEmpty()) {
                TreeLogger.info("Token string was empty")

                return null
            }

            return try {
                // The JSONObject constructor throws JSONException on malformed text. Catching
                // Exception here also covers the IllegalArgumentException thrown by the key and
                // type setters.
                fromJsonObject(context, JSONObject(token))
            } catch (exception: Exception) {
                TreeLogger.error(exception, "fromJsonString(): Error: %s Failed to create token from JSON string", "1035")
                logException(TAG, exception, "1035")

                null
            }

        }

        /**
         * Condense the specified OAuthToken into a JSONObject for later storage
         * @param token OAuthToken to condense
         * @return JSONObject representing the OAuthToken
         */
        @JvmStatic
        fun toJsonObject(token: OAuthToken?): JSONObject? {
            if (token == null) {
                TreeLogger.info("OAuthToken was null")

                return null
            }

            return try {
                val json = JSONObject()
                json.put(KEY_ALGORITHM, token.tokenAlgorithm)
                json.put(KEY_EXPIRES_IN, token.expiresIn)
                json.put(KEY_GRANT_TYPE, token.grantType)
                json.put(KEY_ISSUED_AT, token.issuedAt)
                json.put(KEY_SECRET, token.tokenSecret)
                json.put(KEY_ACCESS_TOKEN, token.tokenKey)
                json.put(KEY_TOKEN_TYPE, token.tokenType)
                json.put(KEY_REFRESH_TOKEN, token.refreshToken)
                // Joins the scopes with single spaces, which is the form that fromJsonObject
                // splits apart again.
                json.put(KEY_SCOPE, token.scopes.toTypedArray().joinToString(separator = " "))

                json
            } catch (exception: JSONException) {
                TreeLogger.error(exception, "Failed to condense token to JSON")

                null
            }

        }
    }

}
