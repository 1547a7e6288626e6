/*
 * Declares the device-management API: capability, device-info, validation, foreign-device, re-SKU
 * and SIM-kit queries, plus launching the activation and alternate UI flows. Each query can be
 * called with an OAuthToken or with a client id and secret pair. The short overloads fill in null
 * or false and forward to the full-argument form, and only that full form is abstract. So an
 * implementation supplies one method per query and credential style, and every shorter call lands
 * there. Instances come from the companion's get, which forwards to DeviceManagerImpl.get; the
 * companion also holds the intent action, extra keys and status codes shared with callers.
 */
package com.evdaro.ms.smf.device

import android.app.Activity
import android.content.Context
import com.evdaro.ms.smf.exceptions.ClientException
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken

/**
 * Implementers override only the abstract methods; the bodied overloads are interface defaults
 * that forward with useOta = false or null optional fields. Overriding a bodied overload would
 * split behaviour between call paths.
 */
interface DeviceManager {

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun getDeviceCapabilities(token: OAuthToken): DeviceCapabilityInfo? = getDeviceCapabilities(token, false)
    /**
     * Client id and secret forms never declare RecoverableAuthException, so Java callers of this
     * path have one fewer checked exception to handle than on the token path.
     */
    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun getDeviceCapabilities(clientId: String, clientSecret: String): DeviceCapabilityInfo? = getDeviceCapabilities(clientId, clientSecret, false)

    /**
     * Abstract target of the token overload above; useOta is passed through unchanged, so
     * getDeviceCapabilities(token) behaves exactly like this call with false.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun getDeviceCapabilities(token: OAuthToken, useOta: Boolean): DeviceCapabilityInfo?
    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun getDeviceCapabilities(clientId: String, clientSecret: String, useOta: Boolean): DeviceCapabilityInfo?

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun getDeviceCapabilityById(token: OAuthToken, capabilityId: String): DeviceCapabilityInfo? = getDeviceCapabilityById(token, capabilityId, false)
    /**
     * Forwards capabilityId untouched with useOta false; no check of capabilityId happens at this
     * level, so empty or malformed ids reach the implementation as given.
     */
    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun getDeviceCapabilityById(clientId: String, clientSecret: String, capabilityId: String): DeviceCapabilityInfo? = getDeviceCapabilityById(clientId, clientSecret, capabilityId, false)

    /**
     * Abstract by-id lookup that both by-id overloads above end in.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun getDeviceCapabilityById(token: OAuthToken, capabilityId: String, useOta: Boolean): DeviceCapabilityInfo?
    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun getDeviceCapabilityById(clientId: String, clientSecret: String, capabilityId: String, useOta: Boolean): DeviceCapabilityInfo?

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun getDeviceInfo(token: OAuthToken): DeviceInfo? = getDeviceInfo(token, false)
    /**
     * Same forwarding as the token form, without RecoverableAuthException in its declared
     * exceptions.
     */
    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun getDeviceInfo(clientId: String, clientSecret: String): DeviceInfo? = getDeviceInfo(clientId, clientSecret, false)

    /**
     * This abstract method also carries a default useOta = false. A Kotlin call
     * getDeviceInfo(token) still binds to the explicit one-argument overload above, because Kotlin
     * prefers a candidate that needs no default arguments; both routes pass false.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun getDeviceInfo(token: OAuthToken, useOta: Boolean = false): DeviceInfo?
    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun getDeviceInfo(clientId: String, clientSecret: String, useOta: Boolean = false): DeviceInfo?

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun validateDevice(token: OAuthToken): Int = validateDevice(token, null, false)
    /**
     * Overload chosen by argument type: getDeviceInfo-style validateDevice(token, true) binds here
     * because true is a Boolean. Brand is sent as null.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun validateDevice(token: OAuthToken, useOta: Boolean): Int = validateDevice(token, null, useOta)
    /**
     * A literal null second argument, as in validateDevice(token, null), binds here, since a
     * non-null Boolean parameter cannot take null; useOta becomes false.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun validateDevice(token: OAuthToken, brand: String?): Int = validateDevice(token, brand, false)
    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun validateDevice(clientId: String, clientSecret: String, brand: String?): Int = validateDevice(clientId, clientSecret, brand, false)
    /**
     * Abstract token validation that all token validateDevice overloads reach. Its Int result type
     * matches the VALIDATION_STATUS_* constants declared in the companion.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun validateDevice(token: OAuthToken, brand: String?, useOta: Boolean): Int
    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun validateDevice(clientId: String, clientSecret: String, brand: String?, useOta: Boolean): Int
    /**
     * Client-credential validation with neither brand nor OTA: forwards (clientId, clientSecret,
     * null, false).
     */
    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun validateDevice(clientId: String, clientSecret: String): Int = validateDevice(clientId, clientSecret, null, false)
    /**
     * The Boolean here is useOta, not a brand, so validateDevice(id, secret, true) forwards with
     * brand null and useOta true.
     */
    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun validateDevice(clientId: String, clientSecret: String, useOta: Boolean): Int = validateDevice(clientId, clientSecret, null, useOta)

    /**
     * Only brand is required; partNumber and skuType go out as null and useOta as false.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun addForeignDevice(token: OAuthToken, brand: String): AddForeignDeviceInfo? = addForeignDevice(token, brand, null, null, false)
    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun addForeignDevice(clientId: String, clientSecret: String, brand: String): AddForeignDeviceInfo? = addForeignDevice(clientId, clientSecret, brand, null, null, false)

    /**
     * Same as the two-argument form but lets the caller pick useOta, still with null partNumber
     * and skuType.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun addForeignDevice(token: OAuthToken, brand: String, useOta: Boolean): AddForeignDeviceInfo? = addForeignDevice(token, brand, null, null, useOta)
    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun addForeignDevice(clientId: String, clientSecret: String, brand: String, useOta: Boolean): AddForeignDeviceInfo? = addForeignDevice(clientId, clientSecret, brand, null, null, useOta)

    /**
     * Supplies partNumber and skuType, either of which may be null, and fixes useOta to false.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun addForeignDevice(token: OAuthToken, brand: String, partNumber: String?, skuType: String?): AddForeignDeviceInfo? = addForeignDevice(token, brand, partNumber, skuType, false)
    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun addForeignDevice(clientId: String, clientSecret: String, brand: String, partNumber: String?, skuType: String?): AddForeignDeviceInfo? = addForeignDevice(clientId, clientSecret, brand, partNumber, skuType, false)

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun addForeignDevice(
        token: OAuthToken,
        brand: String,
        partNumber: String? = null,
        skuType: String? = null,
        useOta: Boolean = false
    ): AddForeignDeviceInfo?

    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun addForeignDevice(
        clientId: String,
        clientSecret: String,
        brand: String,
        partNumber: String? = null,
        skuType: String? = null,
        useOta: Boolean = false
    ): AddForeignDeviceInfo?

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun performResku(token: OAuthToken, brand: String?): Boolean = performResku(token, brand, false)
    /**
     * Client-credential re-SKU with useOta false. Brand is nullable here, unlike addForeignDevice
     * where it is required.
     */
    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun performResku(clientId: String, clientSecret: String, brand: String?): Boolean = performResku(clientId, clientSecret, brand, false)
    /**
     * Abstract re-SKU; returns a Boolean rather than an info object.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun performResku(token: OAuthToken, brand: String?, useOta: Boolean): Boolean
    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun performResku(clientId: String, clientSecret: String, brand: String?, useOta: Boolean): Boolean

    /**
     * Brand and channel are both required non-null Strings; only useOta is filled in, as false.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun getCompatibleSimKitList(token: OAuthToken, brand: String, channel: String): CompatibleSimKitInfo? = getCompatibleSimKitList(token, brand, channel, false)
    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun getCompatibleSimKitList(clientId: String, clientSecret: String, brand: String, channel: String): CompatibleSimKitInfo? = getCompatibleSimKitList(clientId, clientSecret, brand, channel, false)

    /**
     * The token form has no default for useOta, while the client-credential form below declares
     * one. A Kotlin call with four String arguments therefore binds to the explicit four-argument
     * overload.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun getCompatibleSimKitList(token: OAuthToken, brand: String, channel: String, useOta: Boolean): CompatibleSimKitInfo?
    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class, ClientException::class)
    fun getCompatibleSimKitList(clientId: String, clientSecret: String, brand: String, channel: String, useOta: Boolean = false): CompatibleSimKitInfo?

    fun startActivationProcess(launchPoint: Activity, requestCode: Int, reason: String): Boolean

    /**
     * Takes a plain Context rather than an Activity, so unlike the two start methods it does not
     * require a foreground Activity to launch from.
     */
    fun notifyActivationProcess(context: Context): Boolean

    /**
     * Passes null as alternateUiType.
     */
    fun startAlternateUi(launchPoint: Activity, requestCode: Int): Boolean = startAlternateUi(launchPoint, requestCode, null)
    /**
     * alternateUiType is a String, the same type as the LOCATION_ALTERNATE_UI and
     * APP_USAGE_ALTERNATE_UI constants in the companion.
     */
    fun startAlternateUi(launchPoint: Activity, requestCode: Int, alternateUiType: String?): Boolean


    companion object {
        /**
         * Generates a Java overload get(context) that passes subscriptionId as null, next to
         * get(context, subscriptionId).
         */
        @JvmOverloads
        fun get(context: Context, subscriptionId: Int? = null): DeviceManager {
            // Every call delegates to DeviceManagerImpl.get with the same arguments, so any
            // per-subscription caching or reuse is decided there.
            return DeviceManagerImpl.get(context, subscriptionId)
        }

        /**
         * Intent action string; a receiver must match this exact value, so changing it breaks any
         * filter registered for it.
         */
        const val ACTION_PROVISIONING_EVENT = "com.evdaro.ms.smf.services.action.PROVISIONING_EVENT"

        // Extra holding the provisioning process status
        const val EXTRA_PROCESS_STATUS = "smf_process_status"
        // Activation status values
        const val STATUS_ACTIVATED = 0
        /**
         * These codes are the values carried under EXTRA_PROCESS_STATUS alongside the provisioning
         * action: 0 activated, 1 skipped, 2 failed.
         */
        const val STATUS_SKIPPED = 1
        const val STATUS_FAILED = 2

        // Activity result codes of the activation UI
        const val ACTIVITY_ACTIVATE_COMPLETED = 100
        /**
         * 100 to 102 stay clear of Android's Activity.RESULT_CANCELED (0) and RESULT_OK (-1), so a
         * caller's onActivityResult can tell these apart from the standard results.
         */
        const val ACTIVITY_ACTIVATE_INTERNAL_ERROR = 101
        const val ACTIVITY_ACTIVATE_MISSING_PARAMETERS = 102

        // Reason the activation process was started
        const val REASON_HFA = "hfa"
        /**
         * Reason strings passed to startActivationProcess.
         */
        const val REASON_SETTINGS = "settings"
        const val REASON_NOTIFICATION = "notfication"


        // Constants associated with validation status
        const val VALIDATION_STATUS_AVAILABLE = 0
        const val VALIDATION_STATUS_LOST_STOLEN = 1
        const val VALIDATION_STATUS_ALREADY_ACTIVE = 2
        const val VALIDATION_STATUS_FRAUDULENT = 3
        const val VALIDATION_STATUS_NOT_FOUND = 4
        const val VALIDATION_STATUS_BRAND_MISMATCH = 5
        const val VALIDATION_STATUS_INDUSTRY_BLACKLISTED = 6
        const val VALIDATION_STATUS_FINANCIAL_ELIGIBILITY = 7
        /**
         * Codes 8 to 13 carry the UICC prefix, while 0 to 7 describe the device itself.
         */
        const val VALIDATION_STATUS_UICC_STOLEN = 8
        const val VALIDATION_STATUS_UICC_ACTIVE = 9
        const val VALIDATION_STATUS_UICC_FRAUDULENT = 10
        const val VALIDATION_STATUS_UICC_NOT_COMPATIBLE = 11
        const val VALIDATION_STATUS_UICC_UNKNOWN = 12
        const val VALIDATION_STATUS_UICC_AVAILABLE = 13

        /**
         * -1 sits outside the 0 to 13 range, so it cannot collide with any named validation
         * status.
         */
        const val VALIDATION_STATUS_UNKNOWN = -1


        /**
         * Alternate UI type key; it shares the String type of the alternateUiType parameter in
         * startAlternateUi.
         */
        const val LOCATION_ALTERNATE_UI = "location_alt_ui"

        const val APP_USAGE_ALTERNATE_UI = "app_usage_alt_ui"
    }
}
