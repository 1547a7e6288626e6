/*
 * Declares a service API with token-authenticated JSON requests, a permission request, a client
 * API level and a local transaction call. Four request methods take an OAuthToken, and
 * myAccountRequest takes a string token plus an application id instead. Each request method
 * returns a nullable JSONObject. Callers obtain the shared implementation through the companion
 * get, which creates SprintServicesImpl from the application context on first use. The companion
 * also holds brand and channel code strings plus the result codes and extra key used with
 * requestPermissions.
 */
package com.evdaro.ms.smf

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.evdaro.ms.smf.exceptions.ClientException
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.MyAccountAuthException
import com.evdaro.ms.smf.exceptions.MyAccountGenericErrorException
import com.evdaro.ms.smf.exceptions.MyAccountMissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken

import java.util.ArrayList

import org.json.JSONObject

interface SprintServices {

    @Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class, UnrecoverableAuthException::class)
    fun request(token: OAuthToken, requestType: Int, apiEndpoint: String, parameters: Bundle?): JSONObject?


    @Throws(MyAccountGenericErrorException::class, MyAccountMissingParameterException::class, MyAccountAuthException::class, ClientException::class)
    fun myAccountRequest(datToken: String, applicationId: String, requestType: Int, apiEndpoint: String, parameters: Bundle?): JSONObject?

    @Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class, UnrecoverableAuthException::class, ClientException::class)
    fun privilegedRequest(token: OAuthToken, requestType: Int, apiEndpoint: String, parameters: Bundle?): JSONObject?

    @Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class, UnrecoverableAuthException::class, ClientException::class)
    fun chubRequest(token: OAuthToken, requestType: Int, apiEndpoint: String, parameters: Bundle?): JSONObject?


    fun requestPermissions(launchPoint: Activity, permissions: ArrayList<String>, requestCode: Int): Boolean
    /***
     * Get version of Client compatible with the currently installed version of SMF
     * @return Level of client compatible with the installed SMF implementation
     */
    val clientApiLevel: Int

     /**
      * Unlike the request methods, local takes a numeric transaction id rather than a token or
      * endpoint.
      */
     @Throws(GenericErrorException::class, MissingParameterException::class, UnrecoverableAuthException::class, RecoverableAuthException::class)
    fun local(transactionId: Int, parameters: Bundle?): JSONObject?



    companion object {
        // Uses double-checked locking on the companion object, so the lock is only taken while
        // SprintServicesImpl.sInstance reads null.
        operator fun get(context: Context): SprintServices {
            // The shared instance is held by SprintServicesImpl
            var impl = SprintServicesImpl.sInstance
            if (impl == null) {
                synchronized(this) {
                    // Re-reads inside the lock so a thread that waited can pick up an instance
                    // published while it was blocked.
                    impl = SprintServicesImpl.sInstance
                    if (impl == null) {
                        // Passes the application context rather than the caller's context, so the
                        // shared instance does not keep an Activity alive.
                        val appContext = context.applicationContext
                        impl = SprintServicesImpl(appContext)
                    }
                }
            }
            // The cast is needed because impl is a local var assigned inside the synchronized
            // lambda, which stops Kotlin from smart-casting it to non-null.
            return impl as SprintServices
        }

        // Brand code strings.
        const val BRAND_ASSURANCE = "ASW"
        const val BRAND_VMU = "VMU"
        const val BRAND_BOOST = "BST"
        const val BRAND_SPRINT_PREPAID = "SPP"
        const val BRAND_SPRINT = "SPR"

        // Channel code strings.
        const val CHANNEL_RETAIL = "RTL"
        const val CHANNEL_DEALER = "DLR"
        const val CHANNEL_WEB = "WEB"
        const val CHANNEL_TELESALES = "TS"
        const val CHANNEL_CARE = "CARE"
        const val CHANNEL_BUSINESS = "BUS"
        const val CHANNEL_BUSINESS_INDIRECT = "BUSI"
        const val CHANNEL_NATIONAL_RETAIL = "NR"

        // Result codes for the permissions flow.
        const val ACTIVITY_PERMISSIONS_SUCCESS = 100
        const val ACTIVITY_PERMISSIONS_MISSING_PARAMETERS = 101
        const val ACTIVITY_PERMISSIONS_ALREADY_GRANTED = 102

        // Intent extra key for permission results.
        const val EXTRA_PERMISSION_RESULTS = "smf_permission_results"


    }
}
