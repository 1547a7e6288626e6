package com.evdaro.ms.smf.subscriber

import android.content.Context
import android.os.Bundle
import com.evdaro.ms.smf.BaseManager
import com.evdaro.ms.smf.SmfContract
import com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse
import com.evdaro.ms.smf.SprintServices
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken
import logging.TreeLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Subscriber calls, sent through the SMF framework client like the other managers. A call the
 * client does not answer gives null, or a GenericErrorException where a result is required.
 */
internal class SubscriberManagerImpl private constructor(context: Context, val subscriptionId: Int?) :
    BaseManager(context.applicationContext), SubscriberManager {

    private val services: SprintServices = SprintServices[context.applicationContext]

    // region helpers

    private fun extras(useOta: Boolean = false, vararg values: Pair<String, Any?>): Bundle {
        val extras = Bundle()
        if (useOta && services.clientApiLevel >= 6) extras.putBoolean("smf_use_ota", true)
        subscriptionId?.let { extras.putInt("smf_subscription_id", it) }
        for ((key, value) in values) when (value) {
            is String -> extras.putString(key, value)
            is Boolean -> extras.putBoolean(key, value)
            is Long -> extras.putLong(key, value)
        }
        return extras
    }

    private fun request(token: OAuthToken, method: Int, endpoint: String, extras: Bundle): JSONObject? {
        if (services.clientApiLevel <= 1) throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        return services.request(token, method, endpoint, extras)
    }

    private fun data(response: JSONObject?): JSONObject? = response?.optJSONObject("data")

    private fun required(name: String, response: JSONObject?): JSONObject = data(response)
        ?: throw GenericErrorException(ErrorResponse().addError(1, "$name(): no response from the client"))

    private fun <T> list(array: JSONArray?, parse: (JSONObject) -> T): List<T> =
        (0 until (array?.length() ?: 0)).map { parse(array!!.getJSONObject(it)) }

    /**
     * Runs the call with a token for the client id and secret, once more with a refreshed token
     * after a recoverable auth error.
     */
    private fun <T> withClient(name: String, clientId: String, clientSecret: String, call: (OAuthToken) -> T): T {
        var token: OAuthToken? = retrieveToken(clientId, clientSecret)
        TreeLogger.debug("%s(): Token received: %s", name, token != null)
        token ?: throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        return try {
            call(token)
        } catch (e: RecoverableAuthException) {
            TreeLogger.warn(e, "%s(): Refreshing Token", name)
            token = refreshToken(token) ?: throw e
            call(token)
        }
    }

    private fun order(name: String, token: OAuthToken, endpoint: String, option: String, vararg values: Pair<String, Any?>): SocOrderResult =
        SocOrderResultImpl.fromJsonObject(required(name, request(token, SmfContract.Requests.REQUEST_METHOD_MODIFY, endpoint,
            extras(false, "smf_option" to option, *values))))

    // endregion helpers

    override fun validateSwap(token: OAuthToken, mdn: String, deviceId: String?, useOta: Boolean): SwapValidationResult =
        SwapValidationResultImpl.fromJsonObject(required("validateSwap", request(token, SmfContract.Requests.REQUEST_METHOD_QUERY,
            SmfContract.Subscriber.API_VALIDATE_SWAP, extras(useOta, "smf_mdn" to mdn, "smf_device_id" to deviceId))))

    override fun validateSwap(clientId: String, clientSecret: String, mdn: String, meid: String?, useOta: Boolean): SwapValidationResult =
        withClient("validateSwap", clientId, clientSecret) { validateSwap(it, mdn, meid, useOta) }

    override fun getSubscriberInfo(token: OAuthToken): SubscriberInfo? =
        data(request(token, SmfContract.Requests.REQUEST_METHOD_QUERY, SmfContract.Subscriber.API_QUERY_SUBSCRIBER, extras()))
            ?.let { SubscriberInfoImpl.fromJsonObject(it) }

    override fun getSubscriberInfo(clientId: String, clientSecret: String): SubscriberInfo? =
        withClient("getSubscriberInfo", clientId, clientSecret) { getSubscriberInfo(it) }

    override fun addOption(token: OAuthToken, option: String, nextBillingCycle: Boolean): SocOrderResult =
        order("addOption", token, SmfContract.Subscriber.API_ADD_SUBSCRIBER_OPTION, option, "smf_next_billing_cycle" to nextBillingCycle)

    override fun addOption(token: OAuthToken, option: String, effectiveDateInMillis: Long): SocOrderResult =
        order("addOption", token, SmfContract.Subscriber.API_ADD_SUBSCRIBER_OPTION, option, "smf_effective_date" to effectiveDateInMillis)

    override fun addOptionInternal(token: OAuthToken, mdn: String?, option: String, useOta: Boolean): SocOrderResult =
        order("addOptionInternal", token, SmfContract.Subscriber.API_ADD_SUBSCRIBER_OPTION, option, "smf_mdn" to mdn, "smf_use_ota" to useOta)

    override fun addOption(clientId: String, clientSecret: String, option: String, nextBillingCycle: Boolean): SocOrderResult =
        withClient("addOption", clientId, clientSecret) { addOption(it, option, nextBillingCycle) }

    override fun addOption(clientId: String, clientSecret: String, option: String, effectiveDateInMillis: Long): SocOrderResult =
        withClient("addOption", clientId, clientSecret) { addOption(it, option, effectiveDateInMillis) }

    override fun messageSubscriber(token: OAuthToken, mdn: String, message: String, useOta: Boolean): Boolean =
        data(request(token, SmfContract.Requests.REQUEST_METHOD_INSERT, SmfContract.Subscriber.API_MESSAGE_SUBSCRIBER,
            extras(useOta, "smf_mdn" to mdn, "smf_message" to message))) != null

    override fun messageSubscriber(clientId: String, clientSecret: String, mdn: String, message: String, useOta: Boolean): Boolean =
        withClient("messageSubscriber", clientId, clientSecret) { messageSubscriber(it, mdn, message, useOta) }

    override fun performDeviceSwap(token: OAuthToken, mdn: String, deviceId: String?, iccid: String?, useOta: Boolean): Boolean =
        data(request(token, SmfContract.Requests.REQUEST_METHOD_MODIFY, SmfContract.Subscriber.API_SWAP_DEVICE,
            extras(useOta, "smf_mdn" to mdn, "smf_device_id" to deviceId, "smf_iccid" to iccid))) != null

    override fun performDeviceSwap(clientId: String, clientSecret: String, mdn: String, deviceId: String?, iccid: String?, useOta: Boolean): Boolean =
        withClient("performDeviceSwap", clientId, clientSecret) { performDeviceSwap(it, mdn, deviceId, iccid, useOta) }

    override fun getAvailableOptions(token: OAuthToken, category: String?): List<SocInfo> =
        getAvailableOptionsInternal(token, null, null, category, false)

    override fun getAvailableOptionsInternal(token: OAuthToken, mdn: String?, deviceId: String?, category: String?, useOta: Boolean): List<SocInfo> =
        list(required("getAvailableOptions", request(token, SmfContract.Requests.REQUEST_METHOD_QUERY, SmfContract.Subscriber.API_QUERY_SUBSCRIBER_OPTIONS,
            extras(useOta, "smf_mdn" to mdn, "smf_device_id" to deviceId, "smf_category" to category, "smf_available" to true)))
            .optJSONArray("options")) { SocInfoImpl.fromJsonObject(it) }

    override fun getAvailableOptions(clientId: String, clientSecret: String, category: String?): List<SocInfo> =
        withClient("getAvailableOptions", clientId, clientSecret) { getAvailableOptions(it, category) }

    override fun getCurrentOptions(token: OAuthToken, category: String?, includeExpired: Boolean): List<SocInfo> =
        getCurrentOptionsInternal(token, null, category, includeExpired, false)

    override fun getCurrentOptionsInternal(token: OAuthToken, mdn: String?, category: String?, includeExpired: Boolean, useOta: Boolean): List<SocInfo> =
        list(required("getCurrentOptions", request(token, SmfContract.Requests.REQUEST_METHOD_QUERY, SmfContract.Subscriber.API_QUERY_SUBSCRIBER_OPTIONS,
            extras(useOta, "smf_mdn" to mdn, "smf_category" to category, "smf_include_expired" to includeExpired)))
            .optJSONArray("options")) { SocInfoImpl.fromJsonObject(it) }

    override fun getCurrentOptions(clientId: String, clientSecret: String, includeExpired: Boolean): List<SocInfo> =
        withClient("getCurrentOptions", clientId, clientSecret) { getCurrentOptions(it, null, includeExpired) }

    override fun getPromotions(token: OAuthToken, promotionId: String, useOta: Boolean): PromotionInfo? =
        data(request(token, SmfContract.Requests.REQUEST_METHOD_QUERY, SmfContract.Subscriber.API_QUERY_SUBSCRIBER_OPTIONS,
            extras(useOta, "smf_promotion_id" to promotionId)))?.let { PromotionInfoImpl.fromJsonObject(it) }

    override fun removeOption(token: OAuthToken, option: String, nextBillingCycle: Boolean): SocOrderResult =
        order("removeOption", token, SmfContract.Subscriber.API_REMOVE_SUBSCRIBER_OPTION, option, "smf_next_billing_cycle" to nextBillingCycle)

    override fun removeOption(token: OAuthToken, option: String, expirationDateInMillis: Long): SocOrderResult =
        order("removeOption", token, SmfContract.Subscriber.API_REMOVE_SUBSCRIBER_OPTION, option, "smf_expiration_date" to expirationDateInMillis)

    override fun removeOptionInternal(token: OAuthToken, mdn: String?, option: String, useOta: Boolean): SocOrderResult =
        order("removeOptionInternal", token, SmfContract.Subscriber.API_REMOVE_SUBSCRIBER_OPTION, option, "smf_mdn" to mdn, "smf_use_ota" to useOta)

    override fun removeOption(clientId: String, clientSecret: String, option: String, nextBillingCycle: Boolean): SocOrderResult =
        withClient("removeOption", clientId, clientSecret) { removeOption(it, option, nextBillingCycle) }

    override fun removeOption(clientId: String, clientSecret: String, option: String, expirationDateInMillis: Long): SocOrderResult =
        withClient("removeOption", clientId, clientSecret) { removeOption(it, option, expirationDateInMillis) }

    private fun soc(token: OAuthToken, endpoint: String, option: String, value: Pair<String, Any?>): Boolean =
        data(request(token, SmfContract.Requests.REQUEST_METHOD_MODIFY, endpoint, extras(false, "smf_option" to option, value))) != null

    override fun addSoc(token: OAuthToken, option: String, nextBillingCycle: Boolean): Boolean =
        soc(token, SmfContract.Subscriber.API_ADD_SUBSCRIBER_SOC, option, "smf_next_billing_cycle" to nextBillingCycle)

    override fun addSoc(token: OAuthToken, option: String, effectiveDateInMillis: Long): Boolean =
        soc(token, SmfContract.Subscriber.API_ADD_SUBSCRIBER_SOC, option, "smf_effective_date" to effectiveDateInMillis)

    override fun addSoc(clientId: String, clientSecret: String, option: String, nextBillingCycle: Boolean): Boolean =
        withClient("addSoc", clientId, clientSecret) { addSoc(it, option, nextBillingCycle) }

    override fun addSoc(clientId: String, clientSecret: String, option: String, effectiveDateInMillis: Long): Boolean =
        withClient("addSoc", clientId, clientSecret) { addSoc(it, option, effectiveDateInMillis) }

    override fun removeSoc(token: OAuthToken, option: String, nextBillingCycle: Boolean): Boolean =
        soc(token, SmfContract.Subscriber.API_REMOVE_SUBSCRIBER_SOC, option, "smf_next_billing_cycle" to nextBillingCycle)

    override fun removeSoc(token: OAuthToken, option: String, expirationDateInMillis: Long): Boolean =
        soc(token, SmfContract.Subscriber.API_REMOVE_SUBSCRIBER_SOC, option, "smf_expiration_date" to expirationDateInMillis)

    override fun removeSoc(clientId: String, clientSecret: String, option: String, nextBillingCycle: Boolean): Boolean =
        withClient("removeSoc", clientId, clientSecret) { removeSoc(it, option, nextBillingCycle) }

    override fun removeSoc(clientId: String, clientSecret: String, option: String, expirationDateInMillis: Long): Boolean =
        withClient("removeSoc", clientId, clientSecret) { removeSoc(it, option, expirationDateInMillis) }

    override fun getCrossProvisionedStatus(token: OAuthToken): Int =
        data(request(token, SmfContract.Requests.REQUEST_METHOD_QUERY, SmfContract.Subscriber.API_CROSS_COMPANY_CUSTOMER, extras()))
            ?.optInt("status", -1) ?: -1

    override fun getCrossProvisionedStatus(clientId: String, clientSecret: String): Int =
        withClient("getCrossProvisionedStatus", clientId, clientSecret) { getCrossProvisionedStatus(it) }

    private fun myAccount(datToken: String, applicationId: String, method: Int, endpoint: String, extras: Bundle): JSONObject? =
        services.myAccountRequest(datToken, applicationId, method, endpoint, extras)

    override fun getSupportedFeatures(datToken: String, applicationId: String, brand: String?): List<FeatureInfo?> =
        list(myAccount(datToken, applicationId, SmfContract.Requests.REQUEST_METHOD_QUERY, SmfContract.Subscriber.API_SUPPORTED_FEATURES,
            extras(false, "smf_brand" to brand))?.optJSONArray("features")) { FeatureInfoImpl.fromJsonObject(it) }

    override fun addFeature(datToken: String, applicationId: String, brand: String?, feature: FeatureRequest, pin: String?): Boolean =
        myAccount(datToken, applicationId, SmfContract.Requests.REQUEST_METHOD_INSERT, SmfContract.Subscriber.API_ADD_FEATURE,
            extras(false, "smf_brand" to brand, "smf_feature_code" to feature.featureCode,
                "smf_subscription_type" to feature.subscriptionType, "smf_pin" to (pin ?: feature.pin))) != null

    override fun removeFeature(datToken: String, applicationId: String, brand: String?, featureCode: String, pin: String?): Boolean =
        myAccount(datToken, applicationId, SmfContract.Requests.REQUEST_METHOD_DELETE, SmfContract.Subscriber.API_REMOVE_FEATURE,
            extras(false, "smf_brand" to brand, "smf_feature_code" to featureCode, "smf_pin" to pin)) != null

    override fun getSubscriberId(token: OAuthToken): String? = getSubscriberInfo(token)?.let { it.subscriberId }

    override fun getSubscriberId(clientId: String, clientSecret: String): String? =
        withClient("getSubscriberId", clientId, clientSecret) { getSubscriberId(it) }

    override fun getSubscriberInformation(datToken: String, applicationId: String, brand: String?): SubscriberInfo? =
        myAccount(datToken, applicationId, SmfContract.Requests.REQUEST_METHOD_QUERY, SmfContract.Subscriber.API_SUBSCRIBER_INFO,
            extras(false, "smf_brand" to brand))?.let { SubscriberInfoImpl.fromJsonObject(it) }

    override fun getCurrentFeatures(datToken: String, applicationId: String, brand: String?): List<FeatureInfo?> =
        list(myAccount(datToken, applicationId, SmfContract.Requests.REQUEST_METHOD_QUERY, SmfContract.Subscriber.API_CURRENT_FEATURES,
            extras(false, "smf_brand" to brand))?.optJSONArray("features")) { FeatureInfoImpl.fromJsonObject(it) }

    override fun getFeatureInfo(datToken: String, applicationId: String, brand: String?, featureCode: String): FeatureInfo? =
        myAccount(datToken, applicationId, SmfContract.Requests.REQUEST_METHOD_QUERY, SmfContract.Subscriber.API_FEATURE_DETAILS,
            extras(false, "smf_brand" to brand, "smf_feature_code" to featureCode))?.let { FeatureInfoImpl.fromJsonObject(it) }

    override fun getUnbilledUsageInfo(token: OAuthToken): UnbilledUsageInfo =
        UnbilledUsageInfoImpl.fromJsonObject(required("getUnbilledUsageInfo", request(token, SmfContract.Requests.REQUEST_METHOD_QUERY,
            SmfContract.Subscriber.API_QUERY_SUBSCRIBER_UNBILLED_USAGE, extras())))

    companion object {
        @JvmStatic
        fun get(context: Context, subscriptionId: Int?): SubscriberManagerImpl =
            SubscriberManagerImpl(context.applicationContext, subscriptionId)
    }
}
