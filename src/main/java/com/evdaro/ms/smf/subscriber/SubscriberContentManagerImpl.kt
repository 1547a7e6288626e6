/*
 * Performs the subscriber content calls by packing arguments into a Bundle and sending them
 * through the services object's request method to a fixed path per operation. It then turns the
 * response's "data" object into a PriceQuote, PurchaseInfo, RefundInfo or an expiration date
 * string. Each credential overload gets a token from retrieveToken, delegates to the matching
 * token overload, and on RecoverableAuthException refreshes that token once and retries. The four
 * token overloads share one gate on the client API level, which picks the MDN flag and checks
 * subscriptionId before anything is sent. Instances come only from the companion's get, since the
 * constructor is private.
 */
package com.evdaro.ms.smf.subscriber

import com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse
import android.content.Context
import android.os.Bundle
import com.evdaro.ms.smf.BaseManager
import com.evdaro.ms.smf.SprintServices
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken
import logging.TreeLogger
import org.json.JSONObject

/**
 * subscriptionId is fixed for the life of the instance; when non-null it is added to every request
 * as smf_subscription_id.
 */
internal class SubscriberContentManagerImpl private constructor(context: Context, val subscriptionId: Int?) : BaseManager(context.getApplicationContext()), SubscriberContentManager {
    private val sprintServices: SprintServices

    init {
        // Looked up once at construction from the application context; every clientApiLevel read
        // and every request in this class goes through this object.
        sprintServices = SprintServices[context.getApplicationContext()]
    }

    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    override fun getPriceQuote(clientId: String, clientSecret: String, mso: String, productId: String, retrievalToken: String?): PriceQuote? {
        // Both tokens start null so the catch block can tell the cases apart: either retrieveToken
        // itself threw, leaving token null, or the delegated call threw after a token was
        // obtained.
        var refreshedToken: OAuthToken? = null
        var token: OAuthToken? = null
        try {
            // Only RecoverableAuthException is caught here; any other exception from retrieval or
            // from the delegated call reaches the caller unchanged.
            token = retrieveToken(clientId, clientSecret)
            TreeLogger.debug("getPriceQuote(): Token received: %s", token != null)
            // A null token with no exception skips the call entirely and falls to the final null
            // return.
            if (token != null) {
                return getPriceQuote(token, mso, productId, retrievalToken)
            }
        } catch (ex: RecoverableAuthException) {
            TreeLogger.warn(ex, "getPriceQuote(): Refreshing Token")
            try {
                // Example: if retrieveToken throws RecoverableAuthException, token is still null,
                // so no refresh is tried and null is returned. If the delegated quote call throws
                // it, token is set and refreshToken(token) is tried.
                refreshedToken = if (token == null) {
                    null
                } else {
                    refreshToken(token)
                }
                if (refreshedToken != null) {
                    // The retry happens once; a RecoverableAuthException from the refresh or from
                    // this second call lands in the inner catch instead of looping.
                    return getPriceQuote(refreshedToken, mso, productId, retrievalToken)
                }
            } catch (ex2: RecoverableAuthException) {
                // Refreshing failed as well; fall through and return null
            }
        }
        TreeLogger.debug("getPriceQuote(): returning NULL")
        return null
    }

    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    override fun purchase(clientId: String, clientSecret: String, mso: String, info: PurchaseRequest): PurchaseInfo? {
        // Same retrieve, delegate and refresh-once flow as the credential getPriceQuote, ending
        // with the token purchase call.
        var refreshedToken: OAuthToken? = null
        var token: OAuthToken? = null
        try {
            token = retrieveToken(clientId, clientSecret)
            TreeLogger.debug("purchase(): Token received: %s", token != null)
            if (token != null) {
                return purchase(token, mso, info)
            }
        } catch (ex: RecoverableAuthException) {
            TreeLogger.warn(ex, "purchase(): Refreshing Token")
            try {
                refreshedToken = if (token == null) {
                    null
                } else {
                    refreshToken(token)
                }
                if (refreshedToken != null) {
                    return purchase(refreshedToken, mso, info)
                }
            } catch (ex2: RecoverableAuthException) {
                // Refreshing failed as well; fall through and return null
            }
        }
        TreeLogger.debug("purchase(): returning NULL")
        return null
    }

    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    override fun refund(clientId: String, clientSecret: String, mso: String, productId: String, refundCode: String, refundDesc: String): RefundInfo? {
        // Same retrieve, delegate and refresh-once flow as the credential getPriceQuote, ending
        // with the token refund call.
        var refreshedToken: OAuthToken? = null
        var token: OAuthToken? = null
        try {
            token = retrieveToken(clientId, clientSecret)
            TreeLogger.debug("refund(): Token received: %s", token != null)
            if (token != null) {
                return refund(token, mso, productId, refundCode, refundDesc)
            }
        } catch (ex: RecoverableAuthException) {
            TreeLogger.warn(ex, "refund(): Refreshing Token")
            try {
                refreshedToken = if (token == null) {
                    null
                } else {
                    refreshToken(token)
                }
                if (refreshedToken != null) {
                    return refund(refreshedToken, mso, productId, refundCode, refundDesc)
                }
            } catch (ex2: RecoverableAuthException) {
                // Refreshing failed as well; fall through and return null
            }
        }
        TreeLogger.debug("refund(): returning NULL")
        return null
    }

    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    override fun cancelSubscription(clientId: String, clientSecret: String, mso: String, productId: String): String? {
        // Same retrieve, delegate and refresh-once flow as the credential getPriceQuote, ending
        // with the token cancelSubscription call.
        var refreshedToken: OAuthToken? = null
        var token: OAuthToken? = null
        try {
            token = retrieveToken(clientId, clientSecret)
            TreeLogger.debug("cancelSubscription(): Token received: %s", token != null)
            if (token != null) {
                return cancelSubscription(token, mso, productId)
            }
        } catch (ex: RecoverableAuthException) {
            TreeLogger.warn(ex, "cancelSubscription(): Refreshing Token")
            try {
                refreshedToken = if (token == null) {
                    null
                } else {
                    refreshToken(token)
                }
                if (refreshedToken != null) {
                    return cancelSubscription(refreshedToken, mso, productId)
                }
            } catch (ex2: RecoverableAuthException) {
                // Refreshing failed as well; fall through and return null
            }
        }
        TreeLogger.debug("cancelSubscription(): returning NULL")
        return null
    }

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    override fun getPriceQuote(token: OAuthToken, mso: String, productId: String, retrievalToken: String?): PriceQuote? {
        val args = Bundle()
        args.putString(msoKey, mso)
        args.putString(productIdKey, productId)
        // Bundle.putString accepts null, so a null retrievalToken is still stored as an entry
        // under its key.
        args.putString(retrievalTokenKey, retrievalToken)

        // This gate is repeated in each token method. A level below 2 throws invalid_client, level
        // 2 sets smf_use_cdma_mdn, and level 3 or higher sets smf_use_cdma_mdn_req instead, never
        // both.
        val clientVersion = sprintServices.clientApiLevel
        if (clientVersion >= 3)
            args.putBoolean("smf_use_cdma_mdn_req", true)
        else if (clientVersion >= 2)
            args.putBoolean("smf_use_cdma_mdn", true)
        else
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        // Example: level 2 with subscriptionId 5 passes the check above, then throws here because
        // 2 < 18. Level 18 with the same id adds smf_subscription_id = 5.
        if (clientVersion < 18 && subscriptionId != null)
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        else if (subscriptionId != null)
            args.putInt("smf_subscription_id", subscriptionId)

        // Price quotes always pass 0 as the version argument, unlike the other three operations,
        // which choose 1 or 2 from the client level.
        val response = sprintServices.request(token, 0, "/smf/2.0/subscribers/content/pricing", args)
        // A null response, or one without "data", is not an error to the caller: it is logged and
        // null is returned.
        if (response != null && response.has("data")) {
            // remove takes "data" out of the response object itself. The cast throws
            // ClassCastException if the stored value is not a JSONObject.
            val data = response.remove("data") as JSONObject?
            return if (data == null) {
                null
            } else {
                PriceQuoteImpl.fromJsonObject(data)
            }
        }
        TreeLogger.error(null, "getPriceQuote(): Failed to retrieve a response back from the client")
        return null
    }

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    override fun purchase(token: OAuthToken, mso: String, info: PurchaseRequest): PurchaseInfo? {
        val args = Bundle()
        args.putString(msoKey, mso)
        // Each PurchaseRequest field is copied under its own key from the companion, so the
        // request carries exactly these ten string entries plus the flags below.
        args.putString(productIdKey, info.productId)
        args.putString(licenseIdKey, info.licenseId)
        args.putString(purchaseUrlKey, info.purchaseUrl)
        args.putString(tosAcceptTimestampKey, info.tosAcceptTimestamp)
        args.putString(userAgentKey, info.userAgent)
        args.putString(userIpKey, info.userIp)
        args.putString(oneTimePasscodeKey, info.oneTimePasscode)
        args.putString(authFieldOneKey, info.authField1)
        args.putString(authFieldTwoKey, info.authField2)

        val clientVersion = sprintServices.clientApiLevel
        if (clientVersion >= 3)
            args.putBoolean("smf_use_cdma_mdn_req", true)
        else if (clientVersion >= 2)
            args.putBoolean("smf_use_cdma_mdn", true)
        else
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        if (clientVersion < 18 && subscriptionId != null)
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        else if (subscriptionId != null)
            args.putInt("smf_subscription_id", subscriptionId)

        // Level 4 or higher sends version 1, and levels 2 and 3 send version 2; lower levels
        // already threw in the gate above.
        val version = if (clientVersion >= 4) 1 else 2
        val response = sprintServices.request(token, version, "/smf/2.0/subscribers/content/purchase", args)
        // Same condition as in getPriceQuote, written as a negation: it proceeds only when the
        // response is non-null and has "data".
        if (!(response == null || !response.has("data"))) {
            val data = response.remove("data") as JSONObject?
            return if (data == null) {
                null
            } else {
                PurchaseInfoImpl.fromJsonObject(data)
            }
        }
        TreeLogger.error(null, "getPriceQuote(): Failed to retrieve a response back from the client")
        return null
    }

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    override fun refund(token: OAuthToken, mso: String, productId: String, refundCode: String, refundDesc: String): RefundInfo? {
        val args = Bundle()
        args.putString(msoKey, mso)
        args.putString(productIdKey, productId)
        args.putString(refundCodeKey, refundCode)
        args.putString(refundDescKey, refundDesc)

        val clientVersion = sprintServices.clientApiLevel
        if (clientVersion >= 3)
            args.putBoolean("smf_use_cdma_mdn_req", true)
        else if (clientVersion >= 2)
            args.putBoolean("smf_use_cdma_mdn", true)
        else
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        if (clientVersion < 18 && subscriptionId != null)
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        else if (subscriptionId != null)
            args.putInt("smf_subscription_id", subscriptionId)

        // Uses the same level-to-version mapping as purchase, for example level 3 sends version 2.
        val version = if (clientVersion >= 4) 1 else 2
        val response = sprintServices.request(token, version, "/smf/2.0/subscribers/content/refund", args)
        if (!(response == null || !response.has("data"))) {
            val data = response.remove("data") as JSONObject?
            return if (data == null) {
                null
            } else {
                RefundInfoImpl.fromJsonObject(data)
            }
        }
        TreeLogger.error(null, "refund(): Failed to retrieve a response back from the client")
        return null
    }

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    override fun cancelSubscription(token: OAuthToken, mso: String, productId: String): String? {
        val args = Bundle()
        args.putString(msoKey, mso)
        args.putString(productIdKey, productId)

        val clientVersion = sprintServices.clientApiLevel
        if (clientVersion >= 3)
            args.putBoolean("smf_use_cdma_mdn_req", true)
        else if (clientVersion >= 2)
            args.putBoolean("smf_use_cdma_mdn", true)
        else
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        if (clientVersion < 18 && subscriptionId != null)
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        else if (subscriptionId != null)
            args.putInt("smf_subscription_id", subscriptionId)

        val version = if (clientVersion >= 4) 1 else 2
        // Removal goes to its own path and returns only the expiration date string rather than a
        // parsed result object.
        val response = sprintServices.request(token, version, "/smf/2.0/subscribers/content/subscriptions/remove", args)
        if (!(response == null || !response.has("data"))) {
            val data = response.remove("data") as JSONObject?
            return if (data == null) {
                null
            } else {
                // optString does not return null for a missing key, so a "data" object without
                // expirationDate still yields a non-null String.
                data.optString("expirationDate")
            }
        }
        TreeLogger.error(null, "cancelSubscription(): Failed to retrieve a response back from the client")
        return null
    }

    companion object {

        // Fields
        private const val licenseIdKey = "license_id"
        /**
         * These are the Bundle keys the token methods write; changing one changes the key name the
         * request carries.
         */
        private const val msoKey = "mso"
        private const val productIdKey = "product_id"
        private const val purchaseUrlKey = "purchase_url"
        private const val tosAcceptTimestampKey = "tos_accept_timestamp"
        private const val userAgentKey = "user_agent"
        private const val userIpKey = "user_ip"
        private const val refundCodeKey = "refund_code"
        private const val refundDescKey = "refund_desc"
        private const val retrievalTokenKey = "retrieval_token"
        private const val oneTimePasscodeKey = "one_time_passcode"
        private const val authFieldOneKey = "auth_field_one"
        private const val authFieldTwoKey = "auth_field_two"

        // Read by get() but never assigned, so every call creates a new instance
        @Volatile
        private var sharedInstance: SubscriberContentManagerImpl? = null

        /**
         * The operator form lets callers write SubscriberContentManagerImpl[context, id]. The
         * lookup checks sharedInstance once without the lock and once more inside it.
         */
        operator fun get(context: Context, subscriptionId: Int?): SubscriberContentManagerImpl {
            var inst = sharedInstance
            if (inst == null) {
                synchronized(this) {
                    inst = sharedInstance
                    if (inst == null) {
                        val ctx = context.applicationContext
                        // subscriptionId is bound at construction, so the id passed on this call
                        // is the one every request from the returned instance uses.
                        inst = SubscriberContentManagerImpl(ctx, subscriptionId)
                    }
                }
            }
            // inst is non-null on every path that reaches here, either read from sharedInstance or
            // just constructed, so the non-null assertion cannot throw.
            return inst!!
        }
    }
}
