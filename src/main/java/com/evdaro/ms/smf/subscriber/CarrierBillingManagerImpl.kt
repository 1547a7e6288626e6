/*
 * Sends carrier billing requests (purchase, refund, eligibility) through SprintServices and turns
 * the replies into result objects. Each token overload copies request fields into a Bundle under
 * snake_case keys and adds flags chosen from the client API level. It then posts the Bundle to a
 * fixed path and parses the "data" object of the reply. Each credential overload first fetches a
 * token through the inherited retrieveToken and then delegates to its token overload; on a
 * recoverable auth failure it refreshes the token and retries once. The subscriptionId given at
 * construction is shared by all three operations.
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
 * The constructor is private, so instances come only from the companion get, and the superclass
 * receives the application context.
 */
class CarrierBillingManagerImpl private constructor(context: Context, val subscriptionId : Int?) :
    BaseManager(context.applicationContext) , CarrierBillingManager {

    companion object {
        @Volatile
        private var instance: CarrierBillingManagerImpl? = null

        /**
         * Reads instance outside the lock and again inside it. When it is still null, a new object
         * is built with the given subscriptionId and the application context.
         */
        fun get(context: Context, subscriptionId: Int?): CarrierBillingManagerImpl {
            return instance ?: synchronized(this) {
                instance ?: CarrierBillingManagerImpl(context.applicationContext , subscriptionId )
            }
        }

        /**
         * Keys under which the token overloads store request fields in the outgoing Bundle; they
         * are snake_case, unlike the camelCase keys read back from purchase replies.
         */
        private const val PURCHASE_URL_KEY = "purchase_url"
        private const val TOS_ACCEPT_TIMESTAMP_KEY = "tos_accept_timestamp"
        private const val USER_AGENT_KEY = "user_agent"
        private const val USER_IP_KEY = "user_ip"

        private const val SUBSCRIPTION_ID_KEY = "subscription_id"
        private const val SUBSCRIPTION_DURATION_KEY = "subscription_duration"
        private const val REQUEST_ID_KEY = "request_id"
        private const val SESSION_ID_KEY = "session_id"
        private const val TRANSACTION_ID_KEY = "transaction_id"

        private const val CONSUMER_ID_KEY = "consumer_id"
        private const val VENDOR_ID_KEY = "vendor_id"
        private const val VENDOR_NAME_KEY = "vendor_name"
        private const val CONTENT_PROVIDER_ID_KEY = "content_provider_id"
        private const val CONTENT_PROVIDER_NAME_KEY = "content_provider_name"
        private const val CONTENT_PROVIDER_URL_KEY = "content_provider_url"
        private const val CONTENT_PROVIDER_CONTACT_KEY = "content_provider_contact"
        private const val REFERRER_ID_KEY = "referrer_id"
        private const val PRODUCT_NAME_KEY = "product_name"
        private const val PRODUCT_CATEGORY_KEY = "product_category"
        private const val SETTLEMENT_ID_KEY = "settlement_id"
        private const val TRANSACTION_PRICE_KEY = "transaction_price"
        private const val TAX_AMOUNT_KEY = "tax_amount"
        private const val TOTAL_TRANSACTION_PRICE_KEY = "total_transaction_price"
        private const val DEMO_ACCOUNT_INDICATOR_KEY = "demo_account_indicator"
        private const val AUTH_FIELD_ONE_KEY = "auth_field_one"
        private const val AUTH_FIELD_TWO_KEY = "auth_field_two"
        private const val CLIENT_TYPE_KEY = "client_type"

        private const val ONE_TIME_PASSCODE_KEY = "one_time_passcode"
        private const val PREPAID_KEY = "prepaid"

        private const val PRODUCT_ID_KEY = "product_id"
    }

    /**
     * SprintServices supplies both the client API level that gates each request and the request
     * call that sends it.
     */
    private val sprintServices: SprintServices = SprintServices.get(context.applicationContext)

    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    override fun purchase(clientId: String, clientSecret: String, request: CarrierPurchaseRequest): CarrierPurchaseInfo? {
        // Declared outside the try so the catch block can tell whether a token was obtained before
        // the failure.
        var token: OAuthToken? = null

        try {
            // If retrieveToken itself throws RecoverableAuthException, token is still null, so the
            // catch block makes no retry and the method returns null.
            token = retrieveToken(clientId, clientSecret)
            TreeLogger.verbose("purchase(): Token retrieved: %s", token != null)
            if (token != null) {
                // A recoverable failure thrown from this call reaches the catch below with token
                // set, which triggers the single refresh-and-retry.
                return purchase(token, request)
            }
        } catch (ex: RecoverableAuthException) {

            TreeLogger.error(ex,"purchase(): Refreshing Token")
            // Try once more to get the token
            try {
                // Example: the first purchase call throws RecoverableAuthException, refreshToken
                // returns a new token, and purchase runs once more with it. A second recoverable
                // failure is swallowed below and null is returned, while the other declared
                // exceptions propagate to the caller.
                token = if (token == null) null else refreshToken(token)
                if (token != null) {
                    return purchase(token, request)
                }
            } catch (ignored: RecoverableAuthException) {
                // Swallowed; falls through to return null
            }
        }

        // Reached when retrieveToken returns null or fails recoverably, when refreshToken returns
        // null, or when the retry also fails recoverably.
        TreeLogger.verbose("purchase(): returning NULL")
        return null
    }

    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    override fun refund(clientId: String, clientSecret: String, request: CarrierRefundRequest): CarrierRefundInfo? {
        // Same token handling as the credential purchase: one refresh-and-retry only after a token
        // was obtained, and recoverable failures end in null.
        var token: OAuthToken? = null

        try {
            token = retrieveToken(clientId, clientSecret)
            TreeLogger.verbose("refund(): Token retrieved: %s", token != null)

            if (token != null) {
                return refund(token, request)
            }
        } catch (ex: RecoverableAuthException) {
            TreeLogger.error(ex,"refund(): Refreshing Token")
            // Try once more to get the token
            try {
                token = if (token == null) null else refreshToken(token)
                if (token != null) {
                    return refund(token, request)
                }
            } catch (ignored: RecoverableAuthException) {
                // Swallowed; falls through to return null
            }
        }

        TreeLogger.verbose("refund(): returning NULL")
        return null
    }

    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    override fun verifyEligibility(clientId: String, clientSecret: String, request: EligibilityRequest): EligibilityInfo? {
        // Same single-retry token handling as purchase and refund.
        var token: OAuthToken? = null

        try {
            token = retrieveToken(clientId, clientSecret)
            TreeLogger.verbose("verifyEligibility(): Token retrieved: %s", token != null)

            if (token != null) {
                return verifyEligibility(token, request)
            }
        } catch (ex: RecoverableAuthException) {
            TreeLogger.error(ex,"verifyEligibility(): Refreshing Token")
            // Try once more to get the token
            try {
                token = if (token == null) null else refreshToken(token)
                if (token != null) {
                    return verifyEligibility(token, request)
                }
            } catch (ignored: RecoverableAuthException) {
                // Swallowed; falls through to return null
            }
        }

        // Reached on the same null-token and failed-retry paths as purchase.
        TreeLogger.verbose("verifyEligibility(): returning NULL")
        return null
    }

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    override fun purchase(token: OAuthToken, request: CarrierPurchaseRequest): CarrierPurchaseInfo? {
        // Numeric and boolean request values are put as strings via toString rather than as typed
        // Bundle entries.
        val data = Bundle()
        data.putString(CONSUMER_ID_KEY, request.consumerId)
        data.putString(VENDOR_ID_KEY, request.vendorInfo.vendorId)
        data.putString(VENDOR_NAME_KEY, request.vendorInfo.vendorName)
        data.putString(CONTENT_PROVIDER_ID_KEY, request.vendorInfo.contentProviderId)
        data.putString(CONTENT_PROVIDER_NAME_KEY, request.vendorInfo.contentProviderName)
        data.putString(CONTENT_PROVIDER_URL_KEY, request.vendorInfo.contentProviderUrl)
        data.putString(CONTENT_PROVIDER_CONTACT_KEY, request.vendorInfo.contentProviderContact)
        data.putString(REFERRER_ID_KEY, request.vendorInfo.referrerId)
        data.putString(PRODUCT_ID_KEY, request.productInfo.productId)
        data.putString(PRODUCT_NAME_KEY, request.productInfo.productName)
        data.putString(PRODUCT_CATEGORY_KEY, request.productInfo.productCategory)
        data.putString(SETTLEMENT_ID_KEY, request.productInfo.settlementId)
        data.putString(TRANSACTION_PRICE_KEY, request.transactionPrice.toString())
        // Tax and total prices are optional: when null, their keys are left out of the Bundle
        // entirely rather than sent empty.
        if (request.taxAmount != null) {
            data.putString(TAX_AMOUNT_KEY, request.taxAmount.toString())
        }
        if (request.totalTransactionPrice != null) {
            data.putString(TOTAL_TRANSACTION_PRICE_KEY, request.totalTransactionPrice.toString())
        }
        data.putString(DEMO_ACCOUNT_INDICATOR_KEY, request.demoAccountIndicator.toString())
        data.putString(CLIENT_TYPE_KEY, request.clientType)

        // Subscription fields are added only when the request carries subscription info. This is
        // separate from the manager's own subscriptionId, which is sent later as the integer
        // smf_subscription_id.
        if( request.subscriptionInfo  != null ) {
            val inSI = request.subscriptionInfo
            data.putString(SUBSCRIPTION_ID_KEY, inSI?.subscriptionId)
            data.putString(SUBSCRIPTION_DURATION_KEY, inSI?.subscriptionDuration.toString())
        }

        // Request and session ids are put even when null, because putString stores the key with a
        // null value.
        data.putString(REQUEST_ID_KEY, request.requestId)
        data.putString(SESSION_ID_KEY, request.sessionId)
        // Purchase authorization fields are sent only when purchaseAuthInfo is present; refund and
        // verifyEligibility never send them.
        if (request.purchaseAuthInfo != null) {
            val pai = request.purchaseAuthInfo
            data.putString(TOS_ACCEPT_TIMESTAMP_KEY, pai?.tosAcceptTimestamp.toString())
            data.putString(USER_IP_KEY, pai?.userIp)
            data.putString(USER_AGENT_KEY, pai?.userAgent)
            data.putString(ONE_TIME_PASSCODE_KEY, pai?.oneTimePasscode)
            data.putString(PURCHASE_URL_KEY, pai?.purchaseUrl)
            data.putString(AUTH_FIELD_ONE_KEY, pai?.authField1)
            data.putString(AUTH_FIELD_TWO_KEY, pai?.authField2)
        }


        // Pick the CDMA MDN flag that matches the client API level
        val clientApiLevel = sprintServices.clientApiLevel
        // Exactly one CDMA MDN flag is set: level 3 or above gets smf_use_cdma_mdn_req, and level
        // 2 gets smf_use_cdma_mdn. A lower level throws before anything is sent.
        if (clientApiLevel >= 3) {
            data.putBoolean("smf_use_cdma_mdn_req", true)
        } else if (clientApiLevel >= 2) {
            data.putBoolean("smf_use_cdma_mdn", true)
        } else {
            // Client API levels below 2 are rejected
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        }

        // A subscription id requires client API level 18 or higher
        if (clientApiLevel < 18 && subscriptionId != null) {
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        } else {
            // Example: at level 18 with subscriptionId 7, the Bundle gains smf_subscription_id =
            // 7; with a null subscriptionId, nothing is added at any level.
            subscriptionId?.let { data.putInt("smf_subscription_id", it) }
        }
        // The second argument is 1 when the client API level is 4 or higher and 2 otherwise, so
        // level 3 passes 2 and level 18 passes 1.
        val resp: JSONObject? = sprintServices.request(token,    if (clientApiLevel >= 4) 1 else 2, "/smf/2.0/subscribers/billing/purchase", data)

        // A null reply, or one without a "data" member, falls through to the log line and null.
        // remove detaches the data object from resp before it is parsed.
        if (resp != null && resp.has("data")) {
            val data1 = resp.remove("data") as JSONObject?

            return if (data1 == null) {
                null
            } else CarrierPurchaseInfoImpl.fromJsonObject(data1)
        }

        TreeLogger.info("purchase(): Failed to retrieve a response back from the client")
        return null
    }

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    override fun refund(token: OAuthToken, request: CarrierRefundRequest): CarrierRefundInfo? {
        // Refund sends only the consumer, vendor and transaction identifiers; product, price and
        // subscription fields are not part of this request.
        val data = Bundle()

        data.putString(CONSUMER_ID_KEY, request.consumerId)
        data.putString(VENDOR_ID_KEY, request.vendorInfo.vendorId)
        data.putString(VENDOR_NAME_KEY, request.vendorInfo.vendorName)
        data.putString(CONTENT_PROVIDER_ID_KEY, request.vendorInfo.contentProviderId)
        data.putString(CONTENT_PROVIDER_NAME_KEY, request.vendorInfo.contentProviderName)
        data.putString(CONTENT_PROVIDER_URL_KEY, request.vendorInfo.contentProviderUrl)
        data.putString(CONTENT_PROVIDER_CONTACT_KEY, request.vendorInfo.contentProviderContact)
        data.putString(REFERRER_ID_KEY, request.vendorInfo.referrerId)
        data.putString(TRANSACTION_ID_KEY, request.transactionId)

        // Pick the CDMA MDN flag that matches the client API level
        val clientApiLevel: Int = sprintServices.clientApiLevel
        // Same API-level flag selection and subscription id gating as purchase, applied after the
        // fields are filled and before the request is sent.
        if (clientApiLevel >= 3) {
            data.putBoolean("smf_use_cdma_mdn_req", true)
        } else if (clientApiLevel >= 2) {
            data.putBoolean("smf_use_cdma_mdn", true)
        } else {
            // Client API levels below 2 are rejected
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        }

        // A subscription id requires client API level 18 or higher
        if (clientApiLevel < 18 && subscriptionId != null) {
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        } else {
            subscriptionId?.let { data.putInt("smf_subscription_id", it) }
        }

        // Same response handling as purchase: null unless the reply contains a "data" object,
        // which CarrierRefundInfoImpl then parses.
        val resp: JSONObject? = sprintServices.request(token,    if (clientApiLevel >= 4) 1 else 2, "/smf/2.0/subscribers/billing/refund", data)

        if (resp != null && resp.has("data")) {
            val data1 = resp.remove("data") as JSONObject?

            return if (data1 == null) {
                null
            } else CarrierRefundInfoImpl.fromJsonObject(data1)
        }

        TreeLogger.info("refund(): Failed to retrieve a response back from the client")
        return null
    }

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    override fun verifyEligibility(token: OAuthToken, request: EligibilityRequest): EligibilityInfo? {
        // Builds the same product, price and subscription fields as purchase, but without request
        // id, session id or purchase authorization data.
        val data = Bundle()
        data.putString(CONSUMER_ID_KEY, request.consumerId)
        data.putString(VENDOR_ID_KEY, request.vendorInfo.vendorId)
        data.putString(VENDOR_NAME_KEY, request.vendorInfo.vendorName)
        data.putString(CONTENT_PROVIDER_ID_KEY, request.vendorInfo.contentProviderId)
        data.putString(CONTENT_PROVIDER_NAME_KEY, request.vendorInfo.contentProviderName)
        data.putString(CONTENT_PROVIDER_URL_KEY, request.vendorInfo.contentProviderUrl)
        data.putString(CONTENT_PROVIDER_CONTACT_KEY, request.vendorInfo.contentProviderContact)
        data.putString(REFERRER_ID_KEY, request.vendorInfo.referrerId)
        data.putString(PRODUCT_ID_KEY, request.productInfo.productId)
        data.putString(PRODUCT_NAME_KEY, request.productInfo.productName)
        data.putString(PRODUCT_CATEGORY_KEY, request.productInfo.productCategory)
        data.putString(SETTLEMENT_ID_KEY, request.productInfo.settlementId)
        data.putString(TRANSACTION_PRICE_KEY, request.transactionPrice.toString())

        if (request.taxAmount != null) {
            data.putString(TAX_AMOUNT_KEY, request.taxAmount.toString())
        }
        if (request.totalTransactionPrice != null) {
            data.putString(TOTAL_TRANSACTION_PRICE_KEY, request.totalTransactionPrice.toString())
        }

        data.putString(DEMO_ACCOUNT_INDICATOR_KEY, request.demoAccountIndicator.toString())
        data.putString(CLIENT_TYPE_KEY, request.clientType)

        if( request.subscriptionInfo  != null ) {
            val inSI = request.subscriptionInfo
            data.putString(SUBSCRIPTION_ID_KEY, inSI?.subscriptionId)
            data.putString(SUBSCRIPTION_DURATION_KEY, inSI?.subscriptionDuration.toString())
        }

        // Pick the CDMA MDN flag that matches the client API level
        val clientApiLevel: Int = sprintServices.clientApiLevel
        if (clientApiLevel >= 3) {
            data.putBoolean("smf_use_cdma_mdn_req", true)
        } else if (clientApiLevel >= 2) {
            data.putBoolean("smf_use_cdma_mdn", true)
        } else {
            // Client API levels below 2 are rejected
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        }

        // A subscription id requires client API level 18 or higher
        if (clientApiLevel < 18 && subscriptionId != null) {
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        } else {
            subscriptionId?.let { data.putInt("smf_subscription_id", it) }
        }

        // Posts to the eligibility path with the same level-based second argument as purchase and
        // refund.
        val resp: JSONObject? = sprintServices.request(token,    if (clientApiLevel >= 4) 1 else 2, "/smf/2.0/subscribers/billing/eligibility", data)
        TreeLogger.verbose("/smf/2.0/subscribers/billing/eligibility")

        // A reply with a "data" object is parsed by EligibilityInfoImpl; any other reply yields
        // null.
        if (resp != null && resp.has("data")) {
            val data1 = resp.remove("data") as JSONObject?

            return if (data1 == null) {
                null
            } else EligibilityInfoImpl.fromJsonObject(data1)
        }

        TreeLogger.info("checkEligibility(): Failed to retrieve a response back from the client")
        return null
    }
}
