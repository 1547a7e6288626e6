package com.evdaro.ms.smf

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.internal.util.PackageUtils
import com.evdaro.ms.smf.internal.util.checkLockout
import com.evdaro.ms.smf.internal.util.decrypt
import com.evdaro.ms.smf.internal.util.encrypt
import com.evdaro.ms.smf.internal.util.limitIfNecessary
import com.evdaro.ms.smf.internal.util.lockoutIfNecessary
import com.evdaro.ms.smf.oauth.OAuthToken
import com.evdaro.ms.smf.oauth.OAuthTokenImpl
import com.evdaro.ms.smf.oauth.OAuthTokenStore
import org.json.JSONObject
import logging.TreeLogger

/**
 * OAuth service implementation.
 */
class OAuthServices(context: Context, val subscriptionId: Int?) : BaseHelper(context
    .applicationContext) {

    private val appContext: Context = context.applicationContext
    private val sprintServices: SprintServices = SprintServices.get(context)
    private val preferences: PublicPreferences = PublicPreferences.get(context)

    private var clientId: String? = null
    private var clientSecret: String? = null
    /**
     * If true, access tokens requested through this instance will be managed by SmfMs (storage,
     * refreshing, etc.)
     * If false, access tokens will not be stored or refreshed by SmfMs.
     */
    private var isManaged: Boolean = true

    /**
     * Build with application context
     * @param context application context
     */
    constructor(context: Context) : this(context.applicationContext, null)

    /**
     * Build with Application Context
     * @param context app context
     * @param managed whether access tokens are stored and refreshed by SmfMs
     */
    constructor(context: Context, managed: Boolean) : this(context.applicationContext) {
        // Set after the primary constructor has run, so the default of true applies to every other
        // constructor.
        this.isManaged = managed
    }

    companion object {

        /**
         * When an authorization request result is positive.
         */
        const val ACTIVITY_AUTHORIZE_SUCCESS = 100
        /**
         * When an error occurred in the SMF MS.
         */
        const val ACTIVITY_AUTHORIZE_UNKNOWN_ERROR = 101
        /**
         * When some required parameters from the input to the authorization request were missing.
         */
        const val ACTIVITY_AUTHORIZE_MISSING_PARAMETERS = 102
        /**
         * When the authorization request was denied
         */
        const val ACTIVITY_AUTHORIZE_DENIED = 103
        /**
         * When the authorization request could not be executed due to a connectivity issue
         */
        const val ACTIVITY_AUTHORIZE_CONNECTIVITY_ISSUE = 104

        private const val AUTHORIZE_CLIENT_ACTION = "com.evdaro.ms.smf.action.AUTHORIZE_CLIENT"
    }

    /**
     * Request an access token using the given parameters
     * @param grantType grant type as authorization_code, client_credentials, password
     * @param code authorization code or null if not authorization_code grant type
     * @param username optional username if provided as part of the request body
     * @param password optional password if provided as part of the request body
     * @param useOta true to use ota otherwise false
     * @return [OAuthToken] on success, null on failure
     */
    @Throws(GenericErrorException::class)
    private fun requestAccessToken(grantType: String, code: String?, username: String?,
                                   password: String?, useOta: Boolean): OAuthToken? {
        // check arguments
        val cId: String? = clientId
        val cSecret: String? = clientSecret
        // Both setters must have run first; without them no request is sent and null is returned,
        // not an exception.
        if (cId.isNullOrEmpty() || cSecret.isNullOrEmpty()) {
            TreeLogger.info("requestAccessToken(): Client ID or secret was empty")
            return null
        }

        // build Message for request
        val msg: Message = mConnector.obtainMessage(1)

        val b = Bundle()
        // Transaction id 0 is used for token requests and refreshes; revokeAccessToken sends 1.
        b.putInt("smf_transaction_id", 0) // fixed value
        // The stored fields hold the encrypt() output from setClientId/setClientSecret; they are
        // decrypted only to fill the request and never kept in plain form.
        b.putString("smf_oauth_client_id", decrypt(appContext, clientId))
        b.putString("smf_oauth_client_secret", decrypt(appContext, clientSecret))
        b.putString("smf_oauth_grant_type", grantType)
        if (!code.isNullOrEmpty()) {
            b.putString("smf_oauth_code", code)
        }
        if (!username.isNullOrEmpty()) {
            b.putString("smf_oauth_username", username)
        }
        if (!password.isNullOrEmpty()) {
            b.putString("smf_oauth_password", password)
        }
        val clientApiLevel = sprintServices.clientApiLevel
        // The OTA flag is sent only when the client API level is 6 or higher; on older levels
        // useOta is dropped without notice.
        if (useOta && clientApiLevel >= 6) {
            b.putBoolean("smf_use_ota", true)
        }

        // check lockout and limit if necessary
        checkLockout(preferences)
        val bucketValue = limitIfNecessary(appContext)


        // Version fields are added only when the client API level is greater than 11, so level 11
        // and below never get them.
        if (clientApiLevel > 11) {
            var versionName: String
            try {
                val pInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
                versionName = pInfo.versionName ?: ""
            } catch (e: Exception) {
                // Failing to read the package version does not abort the request; an empty version
                // name is sent instead.
                versionName = ""
                TreeLogger.error(e, "request(): unable to get package info")
            }

            b.putString("smf_sdk_version_name", "6.7.0")
            b.putString("smf_calling_app_version_name", versionName)
            b.putString("smf_bucket_value", bucketValue.toString())
        }

        msg.data = b

        // send and handle response
        val response: JSONObject? = mConnector.send(msg)
        if (response == null) {
            TreeLogger.info("requestAccessToken(): Error requesting access token, response is empty")
            return null
        }
        if (ErrorResponse.isErrorResponse(response)) {
            // Checked before the locally-signalled failures below: an error reply throws
            // GenericErrorException carrying the parsed error, and lockoutIfNecessary sees it
            // first so a lockout it records is enforced by checkLockout on the next request.
            TreeLogger.info("requestAccessToken(): Error requesting access token: %s", response)
            lockoutIfNecessary(response, preferences)
            throw GenericErrorException(ErrorResponse.fromJsonObject(response))
        }
        // A reply that parses to no token gives null, the same as no reply, rather than an
        // exception.
        val token: OAuthToken = OAuthTokenImpl.fromJsonObject(appContext, response) ?: return null
        // Set here because the reply is not relied on to carry the grant type, and
        // refreshAccessToken copies it from the old token.
        token.grantType = grantType

        // save token
        if (isManaged && !OAuthTokenStore.get(appContext).saveAccessToken(token)) {
            val json = token.toJsonString()
            throw GenericErrorException(if (json != null) ErrorResponse().addError(13, json)
            else null)
        }

        return token
    }

    /**
     * Refresh an access token.
     *
     * @param token the access token to refresh
     * @param useOta true to use ota otherwise false
     * @return [OAuthToken] on success, null on failure
     */
    @JvmOverloads
    @Throws(GenericErrorException::class)
    fun refreshAccessToken(token: OAuthToken, useOta: Boolean = false): OAuthToken? {
        val cId: String? = this.clientId
        val cSecret: String? = this.clientSecret
        if (cId.isNullOrEmpty() || cSecret.isNullOrEmpty()) {
            TreeLogger.info("refreshAccessToken(): Client ID or secret was empty")
            return null
        }

        // create Message for requesting token refresh
        val msg: Message = mConnector.obtainMessage(1)

        val b = Bundle()
        b.putInt("smf_transaction_id", 0)
        b.putString("smf_oauth_client_id", decrypt(appContext, clientId))
        b.putString("smf_oauth_client_secret", decrypt(appContext, clientSecret))
        b.putString("smf_oauth_grant_type", "refresh_token")
        b.putString("smf_oauth_refresh_token", token.refreshToken)
        val clientApiLevel = sprintServices.clientApiLevel
        if (useOta && clientApiLevel >= 6) {
            b.putBoolean("smf_use_ota", true)
        }

        // check lockout and limit if necessary
        checkLockout(preferences)
        val bucketValue = limitIfNecessary(appContext)

        if (clientApiLevel > 11) {
            var versionName: String
            try {
                val pInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
                versionName = pInfo.versionName ?: ""
            } catch (e: Exception) {
                versionName = ""
                TreeLogger.error(e, "request(): unable to get package info")
            }

            b.putString("smf_sdk_version_name", "6.7.0")
            b.putString("smf_calling_app_version_name", versionName)
            b.putString("smf_bucket_value", bucketValue.toString())
        }

        msg.data = b

        // send and check response
        val response: JSONObject? = mConnector.send(msg)
        if (response == null) {
            TreeLogger.info("refreshAccessToken(): Error refreshing access token")
            return null
        }
        if (ErrorResponse.isErrorResponse(response)) {
            TreeLogger.info("refreshAccessToken(): Error refreshing access token: %s", response)
            lockoutIfNecessary(response, preferences)
            throw GenericErrorException(ErrorResponse.fromJsonObject(response))
        }
        val newToken = OAuthTokenImpl.fromJsonObject(appContext, response) ?: return null
        // Keeps the original grant, so a refreshed token still records how it was first obtained
        // rather than "refresh_token".
        newToken.grantType = token.grantType

        // delete old token and save new one
        if (isManaged) {
            val tokenStore = OAuthTokenStore.get(appContext)
            tokenStore.removeAccessToken(token)
            tokenStore.saveAccessToken(newToken)
        }

        return newToken
    }

    /**
     * @param launchPoint                  An activity to provide the context and which will get a callback in its [ ][.onActivityResult] method
     * @param requestCode                  The request code to use when calling [.onActivityResult]
     */
    fun requestAuthorizationCodeApproval(launchPoint: Activity, requestCode: Int) {
        // Passes no brand and no tracking id, and the Boolean result is dropped, so a failed
        // launch cannot be seen through this overload.
        requestAuthorizationCodeApproval(launchPoint, null, requestCode, null)
    }

    /**
     * @param code                         The authorization code needed to generate the token. Returned by [.onActivityResult].
     */
    @JvmOverloads
    @Throws(GenericErrorException::class)
    fun requestAuthorizationCodeToken(code: String, useOta: Boolean = false): OAuthToken? {
        return requestAccessToken("authorization_code", code, null, null, useOta)
    }

    @JvmOverloads
    @Throws(GenericErrorException::class)
    fun requestClientCredentialsToken(useOta: Boolean = false): OAuthToken? {
        return requestAccessToken("client_credentials", null, null, null, useOta)
    }

    /**
     * @param username                     The username of the resource owner
     * @param password                     The password of the resource owner
     */
    @JvmOverloads
    @Throws(GenericErrorException::class)
    fun requestResourceOwnerToken(username: String, password: String, useOta: Boolean = false): OAuthToken? {
        return requestAccessToken("password", null, username, password, useOta)
    }

    /**
     * @param token                        An access token
     */
    @JvmOverloads
    @Throws(GenericErrorException::class)
    fun revokeAccessToken(token: OAuthToken, useOta: Boolean = false): Boolean {
        val cId: String? = this.clientId
        val cSecret: String? = this.clientSecret
        if (cId.isNullOrEmpty() || cSecret.isNullOrEmpty()) {
            TreeLogger.info("revokeAccessToken(): Client ID or secret was empty")
            return false
        }

        val msg: Message = mConnector.obtainMessage(1)
        val b = Bundle()
        // Id 1 sets the revoke apart from the token requests, which send 0 on the same message
        // type.
        b.putInt("smf_transaction_id", 1)
        b.putString("smf_oauth_client_id", decrypt(appContext, clientId))
        b.putString("smf_oauth_client_secret", decrypt(appContext, clientSecret))
        // The whole token is sent as its JSON string, not only the access token value.
        b.putString("smf_oauth_token", token.toJsonString())
        val clientApiLevel = sprintServices.clientApiLevel
        if (useOta && clientApiLevel >= 6) {
            b.putBoolean("smf_use_ota", true)
        }

        // check lockout and limit if necessary
        checkLockout(preferences)
        val bucketValue = limitIfNecessary(appContext)

        if (clientApiLevel > 11) {
            var versionName: String
            try {
                val pInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
                versionName = pInfo.versionName ?: ""
            } catch (e: Exception) {
                versionName = ""
                TreeLogger.error(e, "request(): unable to get package info")
            }

            b.putString("smf_sdk_version_name", "6.7.0")
            b.putString("smf_calling_app_version_name", versionName)
            b.putString("smf_bucket_value", bucketValue.toString())
        }

        msg.data = b

        val response = mConnector.send(msg)
        if (response == null) {
            TreeLogger.info("revokeAccessToken(): Error refreshing access token")
            return false
        }
        if (ErrorResponse.isErrorResponse(response)) {
            TreeLogger.info("revokeAccessToken(): Error revoking access token: %s", response)
            lockoutIfNecessary(response, preferences)
            throw GenericErrorException(ErrorResponse.fromJsonObject(response))
        }

        // The local copy is removed only after the reply is not an error; a null reply returns
        // false and leaves the stored token in place.
        if (isManaged) {
            OAuthTokenStore.get(appContext).removeAccessToken(token)
        }

        return true
    }

    /**
     * Sets the client ID to be used in subsequent calls to this instance. Client IDs passed
     * to this method will be encrypted in memory.
     *
     * @param clientId                     An OAuth client ID
     * @return this instance
     */
    fun setClientId(clientId: String): OAuthServices {
        // Only the encrypted form is kept in memory; each request decrypts it again.
        this.clientId = encrypt(appContext, clientId)
        return this
    }

    /**
     * Sets the client secret to be used in subsequent calls to this instance. Client secrets passed
     * to this method will be encrypted in memory.
     *
     * @param clientSecret                 An OAuth client secret
     * @return this instance
     */
    fun setClientSecret(clientSecret: String): OAuthServices {
        this.clientSecret = encrypt(appContext, clientSecret)
        return this
    }

    /**
     * @param launchPoint                  An activity to provide the context and which will get a callback in its [ ][.onActivityResult] method
     * @param requestCode                  The request code to use when calling [.onActivityResult]
     * @param trackingId                   Optional id to help back end services track and trouble shoot
     */
    fun requestAuthorizationCodeApproval(launchPoint: Activity, requestCode: Int, trackingId: String?) {
        // Passes no brand; as with the two-argument form, the launch result is dropped.
        requestAuthorizationCodeApproval(launchPoint, null, requestCode, trackingId)
    }

    /**
     * @param launchPoint                  An activity to provide the context and which will get a callback in its [ ][.onActivityResult] method
     * @param brand                        The OAuth brand identifying which provider to use
     * @param requestCode                  The request code to use when calling [.onActivityResult]
     * @param trackingId                   Optional id to help back end services track and trouble shoot
     * @return true if the authorize activity was launched, false otherwise
     */
    @JvmOverloads
    fun requestAuthorizationCodeApproval(launchPoint: Activity, brand: String?, requestCode: Int, trackingId: String?, subscriptionId: Int? = null): Boolean {
        // check lockout and limit if necessary -- fail if locked out or rate limited
        try {
            checkLockout(preferences)
            limitIfNecessary(appContext)
        } catch (e: GenericErrorException) {
            TreeLogger.error(e, "device is in lockout or rate limited")
            return false
        }

        val i = Intent(AUTHORIZE_CLIENT_ACTION)

        // The framework client package is preferred; if none is found, the intent is aimed at the
        // caller's own package, which then has to handle the action.
        val fwPkg = PackageUtils.getFrameworkClientPackage(appContext)
        if (!fwPkg.isNullOrEmpty()) {
            i.setPackage(fwPkg)
        } else {
            i.setPackage(launchPoint.packageName)
        }
        if (!brand.isNullOrEmpty()) {
            i.putExtra("smf_oauth_brand", brand)
        }
        // The stored fields are decrypted and passed to decrypt as stored, with no empty check
        // here, unlike the token calls.
        i.putExtra("smf_oauth_client_id", decrypt(appContext, clientId))
        i.putExtra("smf_oauth_client_secret", decrypt(appContext, clientSecret))
        // "oob" asks for the code to be handed back through onActivityResult rather than through a
        // redirect.
        i.putExtra("smf_oauth_redirect_uri", "oob")
        i.putExtra("smf_oauth_response_type", "code")
        // An explicitly passed id takes precedence over the subscriptionId property; the id is
        // added only when one of them is set.
        val subId = subscriptionId ?: this.subscriptionId
        if (subId != null) {
            i.putExtra("smf_subscription_id", subId)
        }
        if (!trackingId.isNullOrEmpty()) {
            i.putExtra("smf_tracking_id", trackingId)
        }

        // ActivityNotFoundException is reported as false rather than thrown, so callers must check
        // the result.
        try {
            launchPoint.startActivityForResult(i, requestCode)
        } catch (ex: ActivityNotFoundException) {
            TreeLogger.error(ex, "Failed to launch authorize activity")
            return false
        }

        return true
    }
}
