/*
 * Implements SprintServices by packing each call into an android.os.Message bundle, sending it
 * through mConnector (from BaseHelper) to the framework client, and returning the JSONObject
 * reply, or null when no reply comes back. chubRequest, local and myAccountRequest send directly.
 * request and privilegedRequest first pass a gate (a whitelisted device or a privileged uid) and
 * then share cachedRequest, which adds endpoint rewriting, a response cache stored in preferences,
 * and rate limiting. Lockout, cache and rate state live in the PublicPreferences held in
 * preferences. Most paths call checkLockout before sending, and lockoutIfNecessary on the reply
 * before throwErrorIfNecessary turns an error reply into an exception. clientApiLevel decides
 * which extra bundle fields are sent and is read again on every request.
 */
package com.evdaro.ms.smf

import logging.TreeLogger
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Message
import com.evdaro.ms.smf.device.isWhiteListedDevice
import com.evdaro.ms.smf.exceptions.ClientException
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.MyAccountAuthException
import com.evdaro.ms.smf.exceptions.MyAccountGenericErrorException
import com.evdaro.ms.smf.exceptions.MyAccountMissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.internal.util.cacheIfNecessary
import com.evdaro.ms.smf.internal.util.checkLockout
import com.evdaro.ms.smf.internal.util.disableRateLimitingIfNecessary
import com.evdaro.ms.smf.internal.util.enableRateLimitingIfNecessary
import com.evdaro.ms.smf.internal.util.isRateLimitingEnabled
import com.evdaro.ms.smf.internal.util.limitIfNecessary
import com.evdaro.ms.smf.internal.util.lockoutIfNecessary
import com.evdaro.ms.smf.internal.util.logException
import com.evdaro.ms.smf.internal.util.myAccountThrowErrorIfNecessary
import com.evdaro.ms.smf.internal.util.PackageUtils
import com.evdaro.ms.smf.internal.util.retrieveCacheIfAvailable
import com.evdaro.ms.smf.internal.util.throwErrorIfNecessary
import com.evdaro.ms.smf.internal.util.updateDefaultIfNecessary
import com.evdaro.ms.smf.oauth.OAuthToken
import org.json.JSONException
import org.json.JSONObject

/**
 * BaseHelper and both fields receive the application context rather than c, so an Activity passed
 * in is not kept by this object.
 */
class SprintServicesImpl(c: Context) : BaseHelper(c.applicationContext), SprintServices {
    /**
     * Shared store passed to every lockout, cache and rate-limit helper; it is built once in init
     * from the application context.
     */
    private val preferences: PublicPreferences

    /**
     * The application context.
     */
    private val context: Context

    /**
     * Constructs an [SprintServicesImpl] instance.
     *
     * @param c a context; its application context is used.
     */
    init {
        // Both fields are assigned here and never reassigned, so every method sees the same
        // preferences and context.
        preferences = PublicPreferences.get(c.applicationContext)
        context = c.applicationContext
    }

    /**
     * Sends a message with what 4 carrying the OAuth token, request method and endpoint, then
     * merges the caller's parameters. Unlike request, it skips the whitelist check, endpoint
     * rewriting, caching and rate limiting.
     */
    @Throws(MissingParameterException::class, UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, ClientException::class)
    override fun chubRequest(
        token: OAuthToken, requestType: Int, apiEndpoint: String, parameters: Bundle?,
    ): JSONObject? {
        // Throw if locked out
        checkLockout(preferences)
        // On Android 10 and later the client availability is checked only when the caller asks for
        // IMEI use. Any nonzero status becomes a ClientException whose message is the status
        // followed by client_error; for example, status 2 gives 2client_error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TreeLogger.debug("webRequest(): apiEndpoint=%s", apiEndpoint)
            TreeLogger.debug("webRequest(): parameters=%s", parameters)
            // Check if IMEI access is required and the client is not available
            val requiresImeiReq = parameters?.getBoolean("smf_use_imei_req") ?: false
            // Bundle.getBoolean yields false for an absent key, so a missing flag never triggers
            // the check; the elvis operator only covers a null parameters bundle.
            val requiresImei = parameters?.getBoolean("smf_use_imei") ?: false
            if (requiresImeiReq || requiresImei) {
                val clientStatus: Int = FrameworkClient.isClientAvailable(context)
                TreeLogger.info("webRequest(): client status=%s", clientStatus)
                if (clientStatus != 0) {
                    TreeLogger.info("webRequest(): throwing exception")
                    throw ClientException(clientStatus.toString() + "client_error")
                }
            }
        }

        // Get a message instance in the form of a Chub.Request.
        val message: Message = mConnector.obtainMessage(4)

        // Create a data bundle for the message
        val bundle = Bundle()
        bundle.putString("smf_oauth_token", token.toJsonString())
        bundle.putInt("smf_request_method", requestType)
        bundle.putString("smf_api_endpoint", apiEndpoint)

        TreeLogger.debug("request(): client api level %s", clientApiLevel)
        // clientApiLevel is a computed property, so each read here may query package metadata or
        // make a local call to the client. Version fields are added only for levels above 11. A
        // failed lookup of the calling app's package info leaves versionName empty instead of
        // aborting the request.
        if (clientApiLevel > 11) {
            var versionName = ""
            try {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                versionName = info.versionName ?: ""
            } catch (ex: Exception) {
                TreeLogger.error(ex, "request(): unable to get package info")
            }
            // The SDK version name is a fixed literal, while the calling app's version name comes
            // from its own PackageInfo.
            bundle.putString("smf_sdk_version_name", "6.7.0")
            bundle.putString("smf_calling_app_version_name", versionName)
        }
        // Caller parameters are merged last, so any key they share with the fields above, such as
        // smf_api_endpoint, replaces the value set here.
        if (parameters != null && !parameters.isEmpty) {
            bundle.putAll(parameters)
        }
        message.data = bundle

        // Send the message to the service to retrieve the response string.
        val response: JSONObject = mConnector.send(message) ?: run {
            TreeLogger.info(
                "request(): Failed to retrieve a response back from the client"
            )
            // A missing reply is reported as null rather than as an exception, so callers must
            // handle both outcomes.
            return null
        }

        // Determine if locked out
        lockoutIfNecessary(response, preferences)

        // Determine if this was an error response and throw it if so
        throwErrorIfNecessary(response)
        // By this point lockoutIfNecessary has recorded any lockout before throwErrorIfNecessary
        // could throw, so a lockout reply still blocks later calls through checkLockout. An empty
        // object is only logged and is still returned.
        if (response.length() == 0) {
            TreeLogger.debug("request(): empty response")
        }
        return response
    }

    /**
     * Retrieve the API level of the SMF client.
     *
     * @return Returns -1 if it fails to actually interact with the client, else the API level
     * of the client is returned.
     */
    override val clientApiLevel: Int
        get() {
            // The level is resolved in this order: first an int in the framework client's
            // application metadata, then local transaction 101 asking the client, and 19 when no
            // client package is found. Every failure along the way yields -1 instead of an
            // exception. This uses the connector's context, not the context field.
            val context = mConnector.context
            val smfPackage = PackageUtils.getFrameworkClientPackage(context)
            // A null or empty package name means no client was found, and that case goes straight
            // to the else branch, which returns 19.
            if (!smfPackage.isNullOrEmpty()) {
                val pm = context.packageManager
                try {
                    // try to retrieve from metadata in the application node
                    val info = pm.getApplicationInfo(smfPackage, PackageManager.GET_META_DATA)
                    // Metadata is used only when the key is present. A present key holding a
                    // non-int value yields the -1 default from getInt.
                    if (info.metaData != null && info.metaData.containsKey("com.evdaro.ms.smf.sdk_version")) {
                        val smfVersion =
                            info.metaData.getInt("com.evdaro.ms.smf.sdk_version", -1)
                        TreeLogger.debug("getClientApiLevel(): Returning from metadata=%s", smfVersion)
                        return smfVersion
                    }

                    // if the metadata does not have it, ask the client itself below.
                    // Note, that exceptions are consumed here.
                } catch (e: Exception) {
                    // A missing package or any other failure is logged with code 1171 and then
                    // falls through to the local query instead of returning.
                    TreeLogger.error(e, "getClientApiLevel():  Required: %s SMF client not found", "1171")
                    logException(logTag, e, "1171")
                }

                // Perform a local request (transaction 101) that returns the client's API level.
                var response: JSONObject? = null
                try {
                    // The four caught exception types are swallowed so that response stays null
                    // and the getter reports -1.
                    response = local(101, null)
                } catch (e: RecoverableAuthException) {
                } catch (e: GenericErrorException) {
                } catch (e: UnrecoverableAuthException) {
                } catch (e: MissingParameterException) {
                    // swallow the exceptions
                }

                if (null == response) {
                    TreeLogger.info(
                        "getClientApiLevel(): Response was empty"
                    )
                    return -1
                }

                // if reply is an error, assume the function is unsupported. The data in the response
                // is any error code. Check it and if it is 10, the function is unsupported (tiger),
                // in other error cases return invalid api level.
                if (SmfContract.Responses.ErrorResponse.isErrorResponse(response)) {
                    // For an error reply whose first error has code 10, the level is 1. Any other
                    // error reply, including one without a parsable error list, yields -1.
                    val errorResponse = SmfContract.Responses.ErrorResponse.fromJsonObject(response)
                    if (errorResponse?.errors != null && errorResponse.errors!!.isNotEmpty()) {
                        val error = errorResponse.errors!![0]
                        if (error.code == 10) {
                            TreeLogger.debug("getClientApiLevel(): Unsupported so must be TIGER")
                            return 1
                        }
                    }
                    TreeLogger.info("getClientApiLevel(): Got an error response instead")
                    return -1
                }

                // If not an error try to access the data item
                try {
                    // A success reply must carry an int api_level. If it is absent or not an int,
                    // the JSONException is logged with code 1172 and the getter returns -1.
                    return response!!.getInt("api_level")
                } catch (e: JSONException) {
                    TreeLogger.error(e, "getClientApiLevel(): Error: %s Failed to retrieve API level", "1172")
                    logException(logTag, e, "1172")
                }
                return -1
            } else {
                // The client is not on the device
                return 19
            }
        }

    /**
     * This function will perform operations that are handled locally by the client.
     *
     * @param transactionId identifies the action to perform on behalf of the application.
     * @param parameters the transaction determines what parameters may be present.
     * @return Returns the contents of the 'response' returned from the service.
     * @throws MissingParameterException thrown when a known parameter is missing.
     * @throws UnrecoverableAuthException thrown when an authentication error occurs that we
     * cannot recover from.
     * @throws RecoverableAuthException thrown when an authentication error occurs that we should
     * be able to recover from.
     * @throws GenericErrorException thrown when an error is returned from the service.
     * @throws ClientException thrown when the client is not available.
     */
    @Throws(MissingParameterException::class, UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, ClientException::class)
    override fun local(transactionId: Int, parameters: Bundle?): JSONObject? {
        // Unlike chubRequest, the availability check here is unconditional on Android 10 and
        // later, and it runs before checkLockout. An unavailable client therefore reports
        // ClientException even while locked out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val clientStatus: Int = FrameworkClient.isClientAvailable(context)
            TreeLogger.info("local(): client status=%s", clientStatus)
            if (clientStatus != 0) {
                TreeLogger.info("local(): throwing exception")
                throw ClientException(clientStatus.toString() + "client_error")
            }
        }

        // Throw if locked out
        checkLockout(preferences)

        // Get a message instance for a local request.
        val message: Message = mConnector.obtainMessage(0)

        // Create a data bundle for the message
        val bundle = Bundle()
        // The transaction id selects the client-side action. Caller parameters merged afterward
        // replace it if they also contain smf_transaction_id.
        bundle.putInt("smf_transaction_id", transactionId)
        if (parameters != null && !parameters.isEmpty) {
            bundle.putAll(parameters)
        }
        message.data = bundle

        // Send the message to the service to retrieve the response string.
        val response: JSONObject = mConnector.send(message) ?: run {
            TreeLogger.info(
                "local(): Failed to retrieve a response back from the client"
            )
            return null
        }

        // Determine if locked out
        lockoutIfNecessary(response, preferences)

        // Determine if this was an error response and throw it if so
        throwErrorIfNecessary(response)
        // As in chubRequest, a missing reply returns null, and a lockout is recorded before an
        // error reply throws.
        return response
    }

    /**
     * @param datToken the dat token
     * @param applicationId the application id
     * @param requestType the request method
     * @param apiEndpoint The endpoint to use
     * @param parameters Any parameters that should be added to the request
     * @return Returns the contents of the 'response' returned from the service.
     * @throws ClientException thrown when the client is not available.
     * @throws MyAccountMissingParameterException thrown when a known parameter is missing.
     * @throws MyAccountGenericErrorException thrown when an error is returned from the service.
     * @throws MyAccountAuthException thrown when an error is returned due to an invalid token or permissions.
     */
    @Throws(ClientException::class, MyAccountMissingParameterException::class, MyAccountAuthException::class, MyAccountGenericErrorException::class)
    override fun myAccountRequest(
        datToken: String,
        applicationId: String,
        requestType: Int,
        apiEndpoint: String,
        parameters: Bundle?,
    ): JSONObject? {
        // This path never calls checkLockout or lockoutIfNecessary, so the shared lockout state
        // neither blocks these requests nor is updated by them. Client availability is checked
        // only when smf_use_msisdn_req is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TreeLogger.debug("myAccountRequest(): apiEndpoint=%s", apiEndpoint)
            TreeLogger.debug("myAccountRequest(): parameters=%s", parameters)
            // Check if we require msisdn access and it's not available
            val requiresMsisdnReq = parameters?.getBoolean("smf_use_msisdn_req") ?: false
            if (requiresMsisdnReq) {
                val clientStatus: Int = FrameworkClient.isClientAvailable(context)
                TreeLogger.info("myAccountRequest(): client status=%s", clientStatus)
                if (clientStatus != 0) {
                    TreeLogger.info("myAccountRequest(): throwing exception")
                    throw ClientException(clientStatus.toString() + "client_error")
                }
            }
        }
        // Get a message instance for a My Account request.
        val message: Message = mConnector.obtainMessage(5)

        // Create a data bundle for the message
        val bundle = Bundle()
        // Authenticates with a DAT token string and an application id instead of an OAuthToken,
        // sent in a message with what 5.
        bundle.putString("smf_dat_token", datToken)
        bundle.putString("smf_application_id", applicationId)
        bundle.putInt("smf_request_method", requestType)
        bundle.putString("smf_api_endpoint", apiEndpoint)

        TreeLogger.debug("myAccountRequest(): client api level %s", clientApiLevel)
        // The same version-field rule as chubRequest applies, keyed on a client level above 11,
        // and it reads the computed clientApiLevel twice.
        if (clientApiLevel > 11) {
            var versionName = ""
            try {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                versionName = info.versionName ?: ""
            } catch (ex: Exception) {
                TreeLogger.error(ex, "myAccountRequest(): unable to get package info")
            }
            bundle.putString("smf_sdk_version_name", "6.7.0")
            bundle.putString("smf_calling_app_version_name", versionName)
        }
        if (parameters != null && !parameters.isEmpty) {
            // Caller parameters are merged last here too, so they can override the token,
            // application id or endpoint set above.
            bundle.putAll(parameters)
        }
        message.data = bundle

        // Send the message to the service to retrieve the response string.
        val response: JSONObject = mConnector.send(message) ?: run {
            TreeLogger.info(
                " myAccountRequest(): Failed to retrieve a response back from the client"
            )
            return null
        }

        // Determine if this was an error response and throw it if so
        myAccountThrowErrorIfNecessary(response)

        // log an empty response
        if (response.length() == 0) {
            // myAccountThrowErrorIfNecessary maps error replies to the MyAccount exception family
            // declared above; an empty object that passes it is logged and returned.
            TreeLogger.debug("myAccountRequest(): empty response")
        }

        return response
    }

    /**
     * Perform a request on behalf of a privileged caller identified by its uid.
     *
     * @param token OAuth token to authenticate the request
     * @param requestType the request method
     * @param apiEndpoint the specific API endpoint to call
     * @param parameters parameters to pass along; must carry the caller's uid
     * @return the response from the API
     * @throws MissingParameterException
     * @throws UnrecoverableAuthException
     * @throws RecoverableAuthException
     * @throws GenericErrorException
     */
    @Throws(MissingParameterException::class, UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, ClientException::class)
    override fun privilegedRequest(
        token: OAuthToken, requestType: Int, apiEndpoint: String, parameters: Bundle?,
    ): JSONObject? {
        // A null bundle returns null at once, because the caller's uid can only arrive inside it.
        if (parameters == null) {
            TreeLogger.info("privilegedRequest(): parameters are null")
            return null
        }

        // Check that the caller is privileged
        val uid = parameters.getInt("smf_uid")
        // smf_uid is removed from the caller's own bundle, so it is neither forwarded to the
        // client nor folded into the cache key. getInt yields 0 when the key is absent, and uid 0
        // is then passed to isCallerPrivileged.
        parameters.remove("smf_uid")
        if (!PackageUtils.isCallerPrivileged(context, uid)) {
            TreeLogger.info("privilegedRequest(): application is not privileged")
            return null
        }
        // Privileged callers skip the whitelisted-device check that request applies and go
        // straight to the cached path.
        return cachedRequest(token, requestType, apiEndpoint, parameters)
    }

    /**
     * Gate for ordinary callers: a device that fails isWhiteListedDevice gets null, not an
     * exception. Otherwise cachedRequest handles lockout, caching and rate limiting.
     */
    @Throws(MissingParameterException::class, UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class)
    override fun request(
        token: OAuthToken, requestType: Int, apiEndpoint: String, parameters: Bundle?,
    ): JSONObject? {
        // Check that the device is a Sprint device
        if (!isWhiteListedDevice(context, token)) {
            TreeLogger.info("request(): device is not a Sprint device")
            return null
        }
        return cachedRequest(token, requestType, apiEndpoint, parameters)
    }

    /**
     * Attempts to launch an activity to prompt the user to grant certain permissions to the client
     * app.
     *
     * @param launchPoint the activity that will request the permissions.
     * @param permissions list of permissions not already granted to the client.
     * @param requestCode request code to correlate with the activity launched for permissions.
     * @return Returns true if the permissions were requested, else false.
     */
    override fun requestPermissions(launchPoint: Activity, permissions: ArrayList<String>, requestCode: Int): Boolean {
        // short circuit if there are no permissions to request
        if (permissions.isEmpty()) {
            return false
        }

        // Permissions are only requested on Marshmallow and up
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Runtime permission prompts exist only from Android 6.0 on, so nothing is requested
            // on older releases.
            return false
        }

        // query the client to see if we already have all of the required permissions.
        val client = PackageUtils.getFrameworkClientPackage(launchPoint)
        // Falls back to the calling app's own package when no framework client is found, so both
        // the permission check and the intent target that package.
        val smfPackage = if (client.isNullOrEmpty()) launchPoint.packageName else client
        val pm = launchPoint.packageManager
        // The result is true only when every listed permission is already granted to smfPackage;
        // all stops at the first one that is missing.
        val requestPermissions = permissions.all { p: String ->
            val status = pm.checkPermission(p, smfPackage)
            status == PackageManager.PERMISSION_GRANTED
        }

        // if we already have all of the required permissions then there is nothing to request
        if (requestPermissions) {
            return false
        }
        // The intent is restricted to smfPackage and carries the full list passed in, not only the
        // missing permissions. The outcome reaches launchPoint's onActivityResult under
        // requestCode.
        val intent = Intent(ACTION_REQUEST_PERMISSIONS)
        intent.setPackage(smfPackage)
        intent.putStringArrayListExtra("smf_permission_list", permissions)
        try {
            launchPoint.startActivityForResult(intent, requestCode)
            return true
        } catch (ex: ActivityNotFoundException) {
            // If no activity in that package handles the action, the error is logged and false is
            // returned.
            TreeLogger.error(ex, "Failed to launch permissions activity")
        }
        return false
    }

    companion object {
        private val logTag = "SMF_SprintServicesImpl"
        /**
         * The intent action used by requestPermissions. Without a matching activity in the target
         * package, the launch fails with ActivityNotFoundException.
         */
        private const val ACTION_REQUEST_PERMISSIONS = "com.evdaro.ms.smf.action.REQUEST_PERMISSIONS"

        @Volatile
        internal var sInstance: SprintServicesImpl? = null
    }

    /**
     * Shared path for request and privilegedRequest. It runs the lockout check, rewrites the
     * endpoint for old clients, checks availability, looks up the cache and applies rate limiting.
     * It then sends the message and updates the cache and rate state from the reply's meta before
     * checking for errors.
     */
    private fun cachedRequest(
        token: OAuthToken, requestType: Int, apiEndpoint: String, parameters: Bundle?,
    ): JSONObject? {
        // Throw if locked out
        checkLockout(preferences)
        // Read once into a local variable, so the rewrite, the cache key and the version fields
        // all use the same level within this call.
        val clientApiLevel = this.clientApiLevel
        var methodEndpoint = apiEndpoint
        // Prefix the endpoint with /quv for clients below API level 9
        if (clientApiLevel < 9) {
            // Clients below level 9, including the -1 failure value, get the /quv prefix unless
            // the endpoint already starts with /quv or /qvu. For example, /x at level 8 becomes
            // /quv/x, while at level 19 it is left unchanged.
            if (!methodEndpoint.startsWith("/quv") && !methodEndpoint.startsWith("/qvu")) {
                methodEndpoint = "/quv" + methodEndpoint
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TreeLogger.debug("webRequest(): apiEndpoint=%s", methodEndpoint)
            TreeLogger.debug("webRequest(): parameters=%s", parameters)
            // Check if IMEI access is required and the client is not available
            val requiresImeiReq = parameters?.getBoolean("smf_use_imei_req") ?: false
            val requiresImei = parameters?.getBoolean("smf_use_imei") ?: false
            // Here an endpoint containing the {deviceId} placeholder also forces the availability
            // check, in addition to the two IMEI flags.
            if (requiresImeiReq || requiresImei || methodEndpoint.contains("{deviceId}")) {
                val clientStatus: Int = FrameworkClient.isClientAvailable(context)
                TreeLogger.info("webRequest(): client status=%s", clientStatus)
                if (clientStatus != 0) {
                    TreeLogger.info("webRequest(): throwing exception")
                    throw ClientException(clientStatus.toString() + "client_error")
                }
            }
        }

        // Build the cache key for this request
        val cache = "cache_" + methodEndpoint.replace(
            "/".toRegex(),
            ""
        ) + clientApiLevel
        // The key is cache_, then the endpoint with every slash removed, then the level, then each
        // parameter value appended with no separator. Parameter names are not included. For
        // example, /quv/x at level 8 with a single value 5 gives cache_quvx85.
        val cacheKey = StringBuilder(cache)
        if (null != parameters) {
            for (key in parameters.keySet()) {
                cacheKey.append(parameters.get(key))
            }
        }
        TreeLogger.debug("request(): cache key %s", cacheKey.toString())

        // Check if we have a valid cached response for this key
        val cachedResponse: JSONObject? = retrieveCacheIfAvailable(cacheKey.toString(), preferences)
        // A hit returns before rate limiting and before any message is sent, so a cached reply
        // neither consumes a bucket nor is checked again for errors or lockout.
        if (null != cachedResponse) {
            TreeLogger.debug("request(): returning cached response: %s", cachedResponse.toString())
            return cachedResponse
        }

        // Enforce rate limiting if necessary
        var bucketValue = ""
        // limitIfNecessary runs only while rate limiting is enabled in preferences. Its result is
        // sent as smf_bucket_value, and only to clients above level 11.
        if (isRateLimitingEnabled(preferences)) {
            TreeLogger.debug("request(): rate limit")
            bucketValue = limitIfNecessary(context).toString()
        }

        // Get a message instance for a remote request.
        val message: Message = mConnector.obtainMessage(3)

        // Create a data bundle for the message
        val bundle = Bundle()
        // A message with what 3 is used here, separate from the 4 that chubRequest sends.
        bundle.putString("smf_oauth_token", token.toJsonString())
        bundle.putInt("smf_request_method", requestType)
        bundle.putString("smf_api_endpoint", methodEndpoint)

        TreeLogger.debug("request(): client api level %s", clientApiLevel)
        if (clientApiLevel > 11) {
            var versionName = ""
            try {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                versionName = info.versionName ?: ""
            } catch (ex: Exception) {
                TreeLogger.error(ex, "request(): unable to get package info")
            }
            bundle.putString("smf_sdk_version_name", "6.7.0")
            bundle.putString("smf_calling_app_version_name", versionName)
            if (!bucketValue.isEmpty()) {
                bundle.putString("smf_bucket_value", bucketValue)
            }
        }
        // Caller parameters are merged after the token, endpoint and bucket fields, so matching
        // keys replace them; the rewritten endpoint can be overridden this way.
        if (parameters != null && !parameters.isEmpty) {
            bundle.putAll(parameters)
        }
        message.data = bundle

        // Send the message to the service to retrieve the response string.
        val response: JSONObject = mConnector.send(message) ?: run {
            TreeLogger.info(
                "request(): Failed to retrieve a response back from the client"
            )
            // A missing reply returns null without touching the cache or the rate-limit state.
            return null
        }


        // Determine if locked out
        lockoutIfNecessary(response, preferences)

        // check if this response should be cached
        val meta: JSONObject? = response.remove("meta") as JSONObject?
        if (meta != null) {
            // meta was removed from the reply first, so neither the cached copy nor the returned
            // object contains it. A positive ttl stores the reply under the key built above;
            // optInt gives 0 when ttl is absent, so nothing is cached.
            if (meta.optInt("ttl") > 0) {
                cacheIfNecessary(
                    cacheKey.toString(),
                    response,
                    meta.optInt("ttl"),
                    preferences
                )
            }

            // Set rate limits based on responses
            if (null != meta.optJSONObject("rate")) {
                // A rate object in meta turns rate limiting on and is passed to
                // updateDefaultIfNecessary. Without one, the default is reset with null only when
                // disableRateLimitingIfNecessary reports a change. A reply with no meta leaves
                // both the cache and the rate state as they were.
                enableRateLimitingIfNecessary(preferences)
                updateDefaultIfNecessary(
                    context,
                    meta.optJSONObject("rate")
                )
            } else {
                if (disableRateLimitingIfNecessary(preferences)) {
                    updateDefaultIfNecessary(context, null)
                }
            }
        }

        // Determine if this was an error response and throw it if so
        throwErrorIfNecessary(response)
        // All of the meta handling runs before throwErrorIfNecessary, so a reply that then throws
        // may already have been cached or may have changed the rate limits.
        if (response.length() == 0) {
            TreeLogger.debug("request(): empty response")
        }
        return response
    }
}
