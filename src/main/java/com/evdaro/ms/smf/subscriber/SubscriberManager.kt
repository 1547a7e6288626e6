package com.evdaro.ms.smf.subscriber

import android.content.Context
import com.evdaro.ms.smf.exceptions.ClientException
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.MyAccountAuthException
import com.evdaro.ms.smf.exceptions.MyAccountGenericErrorException
import com.evdaro.ms.smf.exceptions.MyAccountMissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken
import org.json.JSONException

/**
 * Subscriber Manager
 *
 * Device and subscription specific operations that interact with the Mobile
 * Services back-end are found within this interface.
 *
 * The methods within this class are used to perform the following actions:
 * * Query for subscriber information
 * * Manage SOCs (add/remove/query available and existing)
 * * Manage Features (add/remove)
 * * Initiate device swaps
 * * Send messages to devices (via MDN)
 *
 * To obtain an instance of the subscriber manager, call the @get methods and
 * pass in a Context.
 */
interface SubscriberManager {

    /**
     * Validate that the device is ready to participate in a swap operation
     * with the specified device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param mdn the MDN of the device that will be participating in the swap operation
     * @return the result of the swap criteria validation request
     */
    @Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class,
            UnrecoverableAuthException::class, ClientException::class, JSONException::class)
    /**
     * This overload does no OTA validation and no device-ID check, because both are defaulted off
     * before delegating.
     */
    fun validateSwap(token: OAuthToken,
                     mdn: String): SwapValidationResult {
        return validateSwap(
                token = token,
                mdn = mdn,
                deviceId = null,
                useOta = false)
    }

    /**
     * Validate that the device is ready to participate in a swap operation
     * with the specified device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param mdn the MDN of the device that will be participating in the swap operation
     * @param deviceId the MEID/IMEI of the device that will be participating in the swap operation
     * @return the result of the swap criteria validation request
     */
    @Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class,
            UnrecoverableAuthException::class, ClientException::class, JSONException::class)
    fun validateSwap(token: OAuthToken,
                     mdn: String,
                     deviceId: String): SwapValidationResult {
        return validateSwap(
                token = token,
                mdn = mdn,
                deviceId = deviceId,
                useOta = false)
    }

    /**
     * Validate that the device is ready to participate in a swap operation
     * with the specified device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param mdn the MDN of the device that will be participating in the swap operation
     * @param useOta set to true to perform this request OTA
     * @return the result of the swap criteria validation request
     */
    @Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class,
            UnrecoverableAuthException::class, ClientException::class, JSONException::class)
    /**
     * This overload and the deviceId overload differ only by the type of the third argument. A
     * Boolean selects this one and a String selects the deviceId form.
     */
    fun validateSwap(token: OAuthToken,
                     mdn: String,
                     useOta: Boolean): SwapValidationResult {
        return validateSwap(
                token = token,
                mdn = mdn,
                deviceId = null,
                useOta = useOta)
    }

    /**
     * Validate that the device is ready to participate in a swap operation
     * with the specified device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param mdn the MDN of the device that will be participating in the swap operation
     * @param deviceId the MEID/IMEI of the device that will be participating in the swap operation
     * @param useOta set to true to perform this request OTA
     * @return the result of the swap criteria validation request
     */
    @Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class,
            UnrecoverableAuthException::class, ClientException::class, JSONException::class)
    /**
     * Every token-based validateSwap overload ends up here, with null for deviceId and false for
     * useOta when those are left out. Implementations must accept a null deviceId.
     */
    fun validateSwap(token: OAuthToken,
                     mdn: String,
                     deviceId: String?,
                     useOta: Boolean): SwapValidationResult

    /**
     * Validate that the device is ready to participate in a swap operation
     * with the specified device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param mdn the MDN of the device that will be participating in the swap operation
     * @return the result of the swap criteria validation request
     */
    @Throws(GenericErrorException::class, MissingParameterException::class, UnrecoverableAuthException::class,
            ClientException::class, JSONException::class)
    fun validateSwap(clientId: String,
                     clientSecret: String,
                     mdn: String): SwapValidationResult {
        // The full client-credential overload names its device parameter meid, while the token
        // overload names it deviceId. These named arguments must follow that difference, or the
        // call will not compile.
        return validateSwap(
                clientId = clientId,
                clientSecret = clientSecret,
                mdn = mdn,
                meid = null,
                useOta = false)
    }

    /**
     * Validate that the device is ready to participate in a swap operation
     * with the specified device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param mdn the MDN of the device that will be participating in the swap operation
     * @param deviceId the MEID/IMEI of the device that will be participating in the swap operation
     * @return the result of the swap criteria validation request
     */
    @Throws(GenericErrorException::class, MissingParameterException::class, UnrecoverableAuthException::class,
            ClientException::class, JSONException::class)
    fun validateSwap(clientId: String,
                     clientSecret: String,
                     mdn: String,
                     deviceId: String): SwapValidationResult {
        // The deviceId given by the caller is forwarded as meid. The wider overload's name is
        // narrower than the MEID/IMEI value it actually receives.
        return validateSwap(
                clientId = clientId,
                clientSecret = clientSecret,
                mdn = mdn,
                meid = deviceId,
                useOta = false)
    }

    /**
     * Validate that the device is ready to participate in a swap operation
     * with the specified device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param mdn the MDN of the device that will be participating in the swap operation
     * @param useOta set to true to perform this request OTA
     * @return the result of the swap criteria validation request
     */
    @Throws(GenericErrorException::class, MissingParameterException::class, UnrecoverableAuthException::class,
            ClientException::class, JSONException::class)
    fun validateSwap(clientId: String,
                     clientSecret: String,
                     mdn: String,
                     useOta: Boolean): SwapValidationResult {
        return validateSwap(
                clientId = clientId,
                clientSecret = clientSecret,
                mdn = mdn,
                meid = null,
                useOta = useOta)
    }

    /**
     * Validate that the device is ready to participate in a swap operation
     * with the specified device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param mdn the MDN of the device that will be participating in the swap operation
     * @param meid the MEID of the device that will be participating in the swap operation
     * @param useOta set to true to perform this request OTA
     * @return the result of the swap criteria validation request
     */
    @Throws(GenericErrorException::class, MissingParameterException::class, UnrecoverableAuthException::class,
            ClientException::class, JSONException::class)
    /**
     * This is one of the two validateSwap overloads that implementations must supply. It takes a
     * nullable meid, so the shorter forms can pass null when no device ID is given.
     */
    fun validateSwap(clientId: String,
                     clientSecret: String,
                     mdn: String,
                     meid: String?,
                     useOta: Boolean): SwapValidationResult

    /**
     * Retrieve subscriber information related to the subscription of the
     * active device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @return the subscriber information or null if there was a problem with the request
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * A null result signals a problem with the request rather than an exception, so callers must
     * check for null as well as catching the declared exceptions.
     */
    fun getSubscriberInfo(token: OAuthToken): SubscriberInfo?

    /**
     * Add an SOC to the active device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param option the code of the SOC to be added
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * This overload defaults nextBillingCycle to false, so the SOC is requested without deferring
     * it to the next billing cycle.
     */
    fun addOption(token: OAuthToken,
                  option: String): SocOrderResult {
        return addOption(
                token = token,
                option = option,
                nextBillingCycle = false)
    }

    /**
     * Add an SOC to the active device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param option the code of the SOC to be added
     * @param nextBillingCycle set to true to apply the SOC with the next billing cycle
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * This overload and the effectiveDateInMillis overload differ only in the type of the third
     * argument. A literal such as 0 resolves to the Long form as an effective date, not to a
     * billing-cycle flag.
     */
    fun addOption(token: OAuthToken,
                  option: String,
                  nextBillingCycle: Boolean): SocOrderResult

    /**
     * Add an SOC to the active device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param option the code of the SOC to be added
     * @param effectiveDateInMillis the date to apply the SOC code
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * The effective date is in epoch milliseconds. A value such as 1000 therefore means one second
     * after the epoch, not a day count.
     */
    fun addOption(token: OAuthToken,
                  option: String,
                  effectiveDateInMillis: Long): SocOrderResult

    /**
     * Add an SOC to the given device, optionally OTA.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param mdn the MDN of the target device
     * @param option the code of the SOC to be added
     * @param useOta will attempt to make changes OTA
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * Unlike the public addOption forms, this overload takes an explicit, nullable MDN and an OTA
     * flag, which lets it target a device other than the active one. Null is allowed for the MDN.
     */
    fun addOptionInternal(token: OAuthToken,
                          mdn: String?,
                          option: String,
                          useOta: Boolean): SocOrderResult

    /**
     * Add an SOC to the active device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param option the code of the SOC to be added
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class,
            ClientException::class)
    /**
     * Client-credential overloads do not declare RecoverableAuthException, because no token is
     * involved that a caller could refresh and retry.
     */
    fun addOption(clientId: String,
                  clientSecret: String,
                  option: String): SocOrderResult {
        return addOption(
                clientId = clientId,
                clientSecret = clientSecret,
                option = option,
                nextBillingCycle = false)
    }

    /**
     * Add an SOC to the active device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param option the code of the SOC to be added
     * @param nextBillingCycle set to true to apply the SOC with the next billing cycle
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class,
            ClientException::class)
    /**
     * This is the client-credential counterpart of the token-based nextBillingCycle overload. The
     * same Boolean/Long overload resolution applies.
     */
    fun addOption(clientId: String,
                  clientSecret: String,
                  option: String,
                  nextBillingCycle: Boolean): SocOrderResult

    /**
     * Add an SOC to the active device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param option the code of the SOC to be added
     * @param effectiveDateInMillis the date to apply the SOC code
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class,
            ClientException::class)
    /**
     * The Long here is an effective date in milliseconds. Passing an Int literal picks this
     * overload, not the Boolean one.
     */
    fun addOption(clientId: String,
                  clientSecret: String,
                  option: String,
                  effectiveDateInMillis: Long): SocOrderResult

    /**
     * Send a message to a target device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param mdn the MDN of the device to receive the message
     * @param message the text of the message to be sent
     * @return the result of the message operation
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class,
            MissingParameterException::class)
    /**
     * This overload defaults useOta to false, so the message is sent without the OTA path.
     */
    fun messageSubscriber(token: OAuthToken,
                          mdn: String,
                          message: String): Boolean {
        return messageSubscriber(
                token = token,
                mdn = mdn,
                message = message,
                useOta = false)
    }

    /**
     * Send a message to a target device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param mdn the MDN of the device to receive the message
     * @param message the text of the message to be sent
     * @param useOta will attempt to make changes OTA
     * @return the result of the message operation
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class,
            MissingParameterException::class)
    /**
     * This is the token-based delivery target of the shorter messageSubscriber form. Its Boolean
     * result reports whether the message operation succeeded.
     */
    fun messageSubscriber(token: OAuthToken,
                          mdn: String,
                          message: String,
                          useOta: Boolean): Boolean

    /**
     * Send a message to a target device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param mdn the MDN of the device to receive the message
     * @param message the text of the message to be sent
     * @return the result of the message operation
     */
    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class)
    fun messageSubscriber(clientId: String,
                          clientSecret: String,
                          mdn: String,
                          message: String): Boolean {
        // This is the client-credential form, delegating with useOta false.
        return messageSubscriber(
                clientId = clientId,
                clientSecret = clientSecret,
                mdn = mdn,
                message = message,
                useOta = false)
    }

    /**
     * Send a message to a target device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param mdn the MDN of the device to receive the message
     * @param message the text of the message to be sent
     * @param useOta will attempt to make changes OTA
     * @return the result of the message operation
     */
    @Throws(UnrecoverableAuthException::class, GenericErrorException::class, MissingParameterException::class)
    fun messageSubscriber(clientId: String,
                          clientSecret: String,
                          mdn: String,
                          message: String,
                          useOta: Boolean): Boolean

    /**
     * Perform a swap operation without specifying a new MEID/IMEI or ICCID.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param mdn the MDN of the device entering a swap operation
     * @return true if the swap operation completed successfully
     */
    @Throws(GenericErrorException::class, UnrecoverableAuthException::class, RecoverableAuthException::class,
            MissingParameterException::class, ClientException::class)
    /**
     * With no deviceId or ICCID, the swap is requested using only the MDN, and OTA stays off.
     */
    fun performDeviceSwap(token: OAuthToken,
                          mdn: String): Boolean {
        return performDeviceSwap(
                token = token,
                mdn = mdn,
                deviceId = null,
                iccid = null,
                useOta = false)
    }

    /**
     * Perform a swap operation without specifying a new MEID/IMEI or ICCID.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param mdn the MDN of the device entering a swap operation
     * @param useOta will attempt to make changes OTA
     * @return true if the swap operation completed successfully
     */
    @Throws(GenericErrorException::class, UnrecoverableAuthException::class, RecoverableAuthException::class,
            MissingParameterException::class, ClientException::class)
    /**
     * This still passes null for both the device ID and the ICCID, and forwards only the OTA
     * choice.
     */
    fun performDeviceSwap(token: OAuthToken,
                          mdn: String,
                          useOta: Boolean): Boolean {
        return performDeviceSwap(
                token = token,
                mdn = mdn,
                deviceId = null,
                iccid = null,
                useOta = useOta)
    }

    /**
     * Perform a swap operation on a target device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param mdn the MDN of the device entering a swap operation
     * @param deviceId the MEID/IMEI of the device entering a swap operation if the new device is CDMA
     * @param iccid the ICCID of the device entering a swap operation if the new device is LTE
     * @return true if the swap operation completed successfully
     */
    @Throws(GenericErrorException::class, UnrecoverableAuthException::class, RecoverableAuthException::class,
            MissingParameterException::class, ClientException::class)
    /**
     * Either identifier may be null. Per the parameter docs, deviceId applies to a CDMA target and
     * ICCID to an LTE one, so a caller normally supplies the one matching the new device.
     */
    fun performDeviceSwap(token: OAuthToken,
                          mdn: String,
                          deviceId: String?,
                          iccid: String?): Boolean {
        // This defaults useOta to false, so the swap is not performed OTA.
        return performDeviceSwap(
                token = token,
                mdn = mdn,
                deviceId = deviceId,
                iccid = iccid,
                useOta = false)
    }

    /**
     * Perform a swap operation on a target device. The swap operation will transfer
     * subscription information from the currently logged in device to the specified
     * target device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param mdn the MDN of the device entering a swap operation
     * @param deviceId the MEID/IMEI of the device entering a swap operation if the new device is CDMA
     * @param iccid the ICCID of the device entering a swap operation if the new device is LTE
     * @param useOta will attempt to make changes OTA
     * @return true if the swap operation completed successfully
     */
    @Throws(GenericErrorException::class, UnrecoverableAuthException::class, RecoverableAuthException::class,
            MissingParameterException::class, ClientException::class)
    /**
     * All token-based performDeviceSwap forms converge here. Implementations must accept null for
     * deviceId and for ICCID, possibly both at once.
     */
    fun performDeviceSwap(token: OAuthToken,
                          mdn: String,
                          deviceId: String?,
                          iccid: String?,
                          useOta: Boolean): Boolean

    /**
     * Perform a swap operation without specifying a new MEID/IMEI or ICCID.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param mdn the MDN of the device entering a swap operation
     * @return true if the swap operation completed successfully
     */
    @Throws(GenericErrorException::class, UnrecoverableAuthException::class, MissingParameterException::class,
            ClientException::class)
    /**
     * This is the client-credential swap with no new identifiers and no OTA.
     */
    fun performDeviceSwap(clientId: String,
                          clientSecret: String,
                          mdn: String): Boolean {
        return performDeviceSwap(
                clientId = clientId,
                clientSecret = clientSecret,
                mdn = mdn,
                deviceId = null,
                iccid = null,
                useOta = false)
    }

    /**
     * Perform a swap operation without specifying a new MEID/IMEI or ICCID.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param mdn the MDN of the device entering a swap operation
     * @param useOta will attempt to make changes OTA
     * @return true if the swap operation completed successfully
     */
    @Throws(GenericErrorException::class, UnrecoverableAuthException::class, MissingParameterException::class,
            ClientException::class)
    /**
     * This is the client-credential swap with no new identifiers. Only the OTA choice is
     * forwarded.
     */
    fun performDeviceSwap(clientId: String,
                          clientSecret: String,
                          mdn: String,
                          useOta: Boolean): Boolean {
        return performDeviceSwap(
                clientId = clientId,
                clientSecret = clientSecret,
                mdn = mdn,
                deviceId = null,
                iccid = null,
                useOta = useOta)
    }

    /**
     * Perform a swap operation on a target device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param mdn the MDN of the device entering a swap operation
     * @param deviceId the MEID/IMEI of the device entering a swap operation if the new device is CDMA
     * @param iccid the ICCID of the device entering a swap operation if the new device is LTE
     * @return true if the swap operation completed successfully
     */
    @Throws(GenericErrorException::class, UnrecoverableAuthException::class, MissingParameterException::class,
            ClientException::class)
    /**
     * This forwards both optional identifiers and defaults OTA off.
     */
    fun performDeviceSwap(clientId: String,
                          clientSecret: String,
                          mdn: String,
                          deviceId: String?,
                          iccid: String?): Boolean {
        return performDeviceSwap(
                clientId = clientId,
                clientSecret = clientSecret,
                mdn = mdn,
                deviceId = deviceId,
                iccid = iccid,
                useOta = false)
    }

    /**
     * Perform a swap operation on a target device. The swap operation will transfer
     * subscription information from the currently logged in device to the specified
     * target device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param mdn the MDN of the device entering a swap operation
     * @param deviceId the MEID/IMEI of the device entering a swap operation if the new device is CDMA
     * @param iccid the ICCID of the device entering a swap operation if the new device is LTE
     * @param useOta will attempt to make changes OTA
     * @return true if the swap operation completed successfully
     */
    @Throws(GenericErrorException::class, UnrecoverableAuthException::class, MissingParameterException::class,
            ClientException::class)
    /**
     * All client-credential swap overloads converge here. It has the same nullable-identifier
     * contract as the token form.
     */
    fun performDeviceSwap(clientId: String,
                          clientSecret: String,
                          mdn: String,
                          deviceId: String?,
                          iccid: String?,
                          useOta: Boolean): Boolean

    /**
     * Get a list of the available SOCs on the active device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @return list of currently available SOCs
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * A null category asks for the list without limiting it to a specific SOC type.
     */
    fun getAvailableOptions(token: OAuthToken): List<SocInfo> {
        return getAvailableOptions(
                token = token,
                category = null)
    }

    /**
     * Get a list of the available SOCs on the active device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param category limit the list to specific SOC type
     * @return list of currently available SOCs
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * The category is nullable, and null means no category filter.
     */
    fun getAvailableOptions(token: OAuthToken,
                            category: String?): List<SocInfo>

    /**
     * Get a list of the available SOCs on the given device, optionally OTA.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param mdn the MDN of the target device
     * @param deviceId the MEID/IMEI of the target device
     * @param category limit the list to specific SOC type
     * @param useOta will get available options OTA
     * @return list of currently available SOCs
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * This takes an explicit MDN, device ID and OTA flag, all of which may be null or off, to
     * query a device other than the active one.
     */
    fun getAvailableOptionsInternal(token: OAuthToken,
                                    mdn: String?,
                                    deviceId: String?,
                                    category: String?,
                                    useOta: Boolean): List<SocInfo>

    /**
     * Get a list of the available SOCs on the active device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @return list of currently available SOCs
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class,
            ClientException::class)
    /**
     * This is the client-credential listing without a category filter.
     */
    fun getAvailableOptions(clientId: String,
                            clientSecret: String): List<SocInfo> {
        return getAvailableOptions(
                clientId = clientId,
                clientSecret = clientSecret,
                category = null)
    }

    /**
     * Get a list of the available SOCs on the active device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param category limit the list to specific SOC type
     * @return list of currently available SOCs
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class,
            ClientException::class)
    /**
     * This is the client-credential listing. A null category means every SOC type.
     */
    fun getAvailableOptions(clientId: String,
                            clientSecret: String,
                            category: String?): List<SocInfo>

    /**
     * Get a list of the currently configured SOCs on the active device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param includeExpired set to true to include expired SOCs in the list
     * @return list of currently configured SOCs
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * A null category means every type, while expired SOCs are included only when includeExpired
     * is true.
     */
    fun getCurrentOptions(token: OAuthToken,
                          includeExpired: Boolean): List<SocInfo> {

        return getCurrentOptions(
                token = token,
                category = null,
                includeExpired = includeExpired)
    }

    /**
     * Get a list of the currently configured SOCs on the active device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param category limit the list to specific SOC type
     * @return list of currently configured SOCs
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class)
    /**
     * This defaults includeExpired to false, so expired SOCs are left out of the category-filtered
     * list.
     */
    fun getCurrentOptions(token: OAuthToken,
                          category: String?): List<SocInfo> {
        return getCurrentOptions(
                token = token,
                category = category,
                includeExpired = false)
    }

    /**
     * Get a list of the currently configured SOCs on the active device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param category limit the list to specific SOC type
     * @param includeExpired set to true to include expired SOCs in the list
     * @return list of currently configured SOCs
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class)
    /**
     * All token-based getCurrentOptions forms converge here with an explicit category and an
     * expired-SOC flag.
     */
    fun getCurrentOptions(token: OAuthToken,
                          category: String?,
                          includeExpired: Boolean): List<SocInfo>

    /**
     * Get a list of the currently configured SOCs on the given device, optionally OTA.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param mdn the MDN of the target device
     * @param category limit the list to specific SOC type
     * @param includeExpired set to true to include expired SOCs in the list
     * @param useOta will get current options OTA
     * @return list of currently configured SOCs
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class)
    /**
     * This is the targeted variant with a nullable MDN and an OTA flag, for querying a device
     * other than the active one.
     */
    fun getCurrentOptionsInternal(token: OAuthToken,
                                  mdn: String?,
                                  category: String?,
                                  includeExpired: Boolean,
                                  useOta: Boolean): List<SocInfo>

    /**
     * Get a list of the currently configured SOCs on the active device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param includeExpired set to true to include expired SOCs in the list
     * @return list of currently configured SOCs
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class,
            ClientException::class)
    /**
     * The client-credential form takes no category parameter, so it cannot filter by SOC type.
     */
    fun getCurrentOptions(clientId: String,
                          clientSecret: String,
                          includeExpired: Boolean): List<SocInfo>

    /**
     * Get the promotion info for the given promotion.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param promotionId the ID of the promotion
     * @return the promotion info
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class)
    /**
     * This defaults useOta to false. The result is nullable, so callers must handle a missing
     * promotion.
     */
    fun getPromotions(token: OAuthToken,
                      promotionId: String): PromotionInfo? {
        return getPromotions(
                token = token,
                promotionId = promotionId,
                useOta = false)
    }

    /**
     * Get the promotion info for the given promotion.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param promotionId the ID of the promotion
     * @param useOta set to true to perform this request OTA
     * @return the promotion info
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class)
    /**
     * The nullable return lets implementations report no promotion info without throwing.
     */
    fun getPromotions(token: OAuthToken,
                      promotionId: String,
                      useOta: Boolean): PromotionInfo?

    /**
     * Remove an SOC from the active device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param option the code of the SOC to be removed
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * This defaults nextBillingCycle to false, so removal is requested without waiting for the
     * next cycle.
     */
    fun removeOption(token: OAuthToken,
                     option: String): SocOrderResult {
        return removeOption(
                token = token,
                option = option,
                nextBillingCycle = false)
    }

    /**
     * Remove an SOC from the active device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param option the code of the SOC to be removed
     * @param nextBillingCycle set to true to remove the SOC with the next billing cycle
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * This overload and the expirationDateInMillis overload are told apart only by the third
     * argument's type, Boolean versus Long.
     */
    fun removeOption(token: OAuthToken,
                     option: String,
                     nextBillingCycle: Boolean): SocOrderResult

    /**
     * Remove an SOC from the active device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param option the code of the SOC to be removed
     * @param expirationDateInMillis the date to remove the SOC code
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * The expiration date is in epoch milliseconds and marks when the SOC is removed, not a
     * duration.
     */
    fun removeOption(token: OAuthToken,
                     option: String,
                     expirationDateInMillis: Long): SocOrderResult

    /**
     * Remove an SOC from the given device, optionally OTA.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param mdn the MDN of the target device
     * @param option the code of the SOC to be removed
     * @param useOta will attempt to make changes OTA
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * This takes an explicit, nullable MDN and an OTA flag, unlike the public removeOption forms,
     * which act on the active device.
     */
    fun removeOptionInternal(token: OAuthToken,
                             mdn: String?,
                             option: String,
                             useOta: Boolean): SocOrderResult

    /**
     * Remove an SOC from the active device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param option the code of the SOC to be removed
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class,
            ClientException::class)
    /**
     * This is the client-credential removal with immediate timing, delegating with
     * nextBillingCycle false.
     */
    fun removeOption(clientId: String,
                     clientSecret: String,
                     option: String): SocOrderResult {
        return removeOption(
                clientId = clientId,
                clientSecret = clientSecret,
                option = option,
                nextBillingCycle = false)
    }

    /**
     * Remove an SOC from the active device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param option the code of the SOC to be removed
     * @param nextBillingCycle set to true to remove the SOC with the next billing cycle
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class,
            ClientException::class)
    /**
     * This is the client-credential billing-cycle removal. Only the argument type separates it
     * from the date-based form.
     */
    fun removeOption(clientId: String,
                     clientSecret: String,
                     option: String,
                     nextBillingCycle: Boolean): SocOrderResult

    /**
     * Remove an SOC from the active device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param option the code of the SOC to be removed
     * @param expirationDateInMillis the date to remove the SOC code
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class,
            ClientException::class)
    /**
     * The Long here is an expiration date in milliseconds.
     */
    fun removeOption(clientId: String,
                     clientSecret: String,
                     option: String,
                     expirationDateInMillis: Long): SocOrderResult

    /**
     * Add an SOC to the active device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param option the code of the SOC to be added
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * addSoc mirrors addOption but returns only a Boolean instead of a SocOrderResult, so callers
     * that need order details must use addOption.
     */
    fun addSoc(token: OAuthToken,
               option: String): Boolean {
        return addSoc(
                token = token,
                option = option,
                nextBillingCycle = false)
    }

    /**
     * Add an SOC to the active device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param option the code of the SOC to be added
     * @param nextBillingCycle set to true to apply the SOC with the next billing cycle
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * This must be implemented separately from addOption. Nothing here makes one delegate to the
     * other.
     */
    fun addSoc(token: OAuthToken,
               option: String,
               nextBillingCycle: Boolean): Boolean

    /**
     * Add an SOC to the active device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param option the code of the SOC to be added
     * @param effectiveDateInMillis the date to apply the SOC code
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * Like addOption, the Long third argument is a date in milliseconds, and overload resolution
     * by type separates it from the Boolean flag.
     */
    fun addSoc(token: OAuthToken,
               option: String,
               effectiveDateInMillis: Long): Boolean

    /**
     * Add an SOC to the active device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param option the code of the SOC to be added
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class,
            ClientException::class)
    /**
     * This defaults to applying immediately, not on the next billing cycle, before delegating.
     */
    fun addSoc(clientId: String,
               clientSecret: String,
               option: String): Boolean {
        return addSoc(
                clientId = clientId,
                clientSecret = clientSecret,
                option = option,
                nextBillingCycle = false)
    }

    /**
     * Add an SOC to the active device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param option the code of the SOC to be added
     * @param nextBillingCycle set to true to apply the SOC with the next billing cycle
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class,
            ClientException::class)
    /**
     * This is the client-credential form of the billing-cycle overload. It has no recoverable-auth
     * path, for the same reason as the other credential overloads.
     */
    fun addSoc(clientId: String,
               clientSecret: String,
               option: String,
               nextBillingCycle: Boolean): Boolean

    /**
     * Add an SOC to the active device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param option the code of the SOC to be added
     * @param effectiveDateInMillis the date to apply the SOC code
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class,
            ClientException::class)
    /**
     * The date argument is in milliseconds. Because the Boolean form has the same arity, the
     * argument type alone chooses which one runs.
     */
    fun addSoc(clientId: String,
               clientSecret: String,
               option: String,
               effectiveDateInMillis: Long): Boolean

    /**
     * Remove an SOC from the active device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param option the code of the SOC to be removed
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * removeSoc mirrors removeOption but reports only a Boolean, so failure detail is lost
     * compared with SocOrderResult.
     */
    fun removeSoc(token: OAuthToken,
                  option: String): Boolean {
        return removeSoc(
                token = token,
                option = option,
                nextBillingCycle = false)
    }

    /**
     * Remove an SOC from the active device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param option the code of the SOC to be removed
     * @param nextBillingCycle set to true to remove the SOC with the next billing cycle
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * This is the token-based billing-cycle removal returning a Boolean. It is implemented
     * independently of removeOption.
     */
    fun removeSoc(token: OAuthToken,
                  option: String,
                  nextBillingCycle: Boolean): Boolean

    /**
     * Remove an SOC from the active device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @param option the code of the SOC to be removed
     * @param expirationDateInMillis the date to remove the SOC code
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * The expiration date is in milliseconds, and the Long type separates this overload from the
     * Boolean one.
     */
    fun removeSoc(token: OAuthToken,
                  option: String,
                  expirationDateInMillis: Long): Boolean

    /**
     * Remove an SOC from the active device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param option the code of the SOC to be removed
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class,
            ClientException::class)
    /**
     * This defaults to immediate removal before delegating to the billing-cycle overload.
     */
    fun removeSoc(clientId: String,
                  clientSecret: String,
                  option: String): Boolean {
        return removeSoc(
                clientId = clientId,
                clientSecret = clientSecret,
                option = option,
                nextBillingCycle = false)
    }

    /**
     * Remove an SOC from the active device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param option the code of the SOC to be removed
     * @param nextBillingCycle set to true to remove the SOC with the next billing cycle
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class,
            ClientException::class)
    /**
     * This is the client-credential billing-cycle form of removeSoc.
     */
    fun removeSoc(clientId: String,
                  clientSecret: String,
                  option: String,
                  nextBillingCycle: Boolean): Boolean

    /**
     * Remove an SOC from the active device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @param option the code of the SOC to be removed
     * @param expirationDateInMillis the date to remove the SOC code
     * @return the result of the SOC operation
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class,
            ClientException::class)
    /**
     * This is the client-credential date-based removal, with the date in milliseconds.
     */
    fun removeSoc(clientId: String,
                  clientSecret: String,
                  option: String,
                  expirationDateInMillis: Long): Boolean

    /**
     * Get info related to the target subscription.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @return the subscriber information or null if there was a problem with the request
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class,
            ClientException::class)
    /**
     * This behaves like the token-based getSubscriberInfo, including returning null on request
     * problems.
     */
    fun getSubscriberInfo(clientId: String,
                          clientSecret: String): SubscriberInfo?

    /**
     * Get info related to the cross provisioned status of the device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @return one of the cross provisioned status constants
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class,
            ClientException::class)
    /**
     * The return value is a plain Int rather than an enum, so callers should compare it against
     * the companion constants and treat any other value as unknown.
     */
    fun getCrossProvisionedStatus(token: OAuthToken): Int

    /**
     * Get info related to the cross provisioned status of the device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @return one of the cross provisioned status constants
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class,
            ClientException::class)
    fun getCrossProvisionedStatus(clientId: String,
                                  clientSecret: String): Int

    /**
     * Get a list of the PAR specific features supported by the targeted device.
     *
     * @param datToken the DAT token giving authority to perform the request
     * @param applicationId the unique ID of a consuming application
     * @return the list of supported features
     */
    @Throws(MyAccountAuthException::class, MyAccountMissingParameterException::class,
            MyAccountGenericErrorException::class, ClientException::class, GenericErrorException::class)
    /**
     * The DAT-token methods throw the MyAccount exception family instead of the OAuth ones, so
     * callers need separate handling. A null brand means no brand is specified for the target
     * subscription.
     */
    fun getSupportedFeatures(datToken: String,
                             applicationId: String): List<FeatureInfo?> {
        // This passes a null brand to the three-argument overload.
        return getSupportedFeatures(
                datToken = datToken,
                applicationId = applicationId,
                brand = null)
    }

    /**
     * Get a list of the PAR specific features supported by the targeted device.
     *
     * @param datToken the DAT token giving authority to perform the request
     * @param applicationId the unique ID of a consuming application
     * @param brand the brand of the target subscription
     * @return the list of supported features
     */
    @Throws(MyAccountAuthException::class, MyAccountMissingParameterException::class,
            MyAccountGenericErrorException::class, ClientException::class, GenericErrorException::class)
    /**
     * The elements of the returned list are nullable, so callers must skip null entries.
     */
    fun getSupportedFeatures(datToken: String,
                             applicationId: String,
                             brand: String?): List<FeatureInfo?>

    /**
     * Add a PAR specific feature to the targeted device.
     *
     * @param datToken the DAT token giving authority to perform the request
     * @param applicationId the unique ID of a consuming application
     * @param feature the feature to be added to the device
     * @return the result of the operation
     */
    @Throws(MyAccountAuthException::class, MyAccountMissingParameterException::class,
            MyAccountGenericErrorException::class, ClientException::class, GenericErrorException::class,
            JSONException::class)
    /**
     * This delegates with both brand and pin null, which is suitable only for features that are
     * not locked.
     */
    fun addFeature(datToken: String,
                   applicationId: String,
                   feature: FeatureRequest): Boolean {
        return addFeature(
                datToken = datToken,
                applicationId = applicationId,
                brand = null,
                feature = feature,
                pin = null)
    }

    /**
     * Add a PAR specific feature to the targeted device.
     *
     * @param datToken the DAT token giving authority to perform the request
     * @param applicationId the unique ID of a consuming application
     * @param feature the feature to be added to the device
     * @param pin a pin for locked features
     * @return the result of the operation
     */
    @Throws(MyAccountAuthException::class, MyAccountMissingParameterException::class,
            MyAccountGenericErrorException::class, ClientException::class, GenericErrorException::class,
            JSONException::class)
    /**
     * This keeps brand null and forwards the pin that locked features need.
     */
    fun addFeature(datToken: String,
                   applicationId: String,
                   feature: FeatureRequest,
                   pin: String?): Boolean {
        return addFeature(
                datToken = datToken,
                applicationId = applicationId,
                brand = null,
                feature = feature,
                pin = pin)
    }

    /**
     * Add a PAR specific feature to the targeted device.
     *
     * @param datToken the DAT token giving authority to perform the request
     * @param applicationId the unique ID of a consuming application
     * @param brand the brand of the target subscription
     * @param feature the feature to be added to the device
     * @return the result of the operation
     */
    @Throws(MyAccountAuthException::class, MyAccountMissingParameterException::class,
            MyAccountGenericErrorException::class, ClientException::class, GenericErrorException::class,
            JSONException::class)
    /**
     * This forwards the brand but passes a null pin.
     */
    fun addFeature(datToken: String,
                   applicationId: String,
                   brand: String?,
                   feature: FeatureRequest): Boolean {
        return addFeature(
                datToken = datToken,
                applicationId = applicationId,
                brand = brand,
                feature = feature,
                pin = null)
    }

    /**
     * Add a PAR specific feature to the targeted device.
     *
     * @param datToken the DAT token giving authority to perform the request
     * @param applicationId the unique ID of a consuming application
     * @param brand the brand of the target subscription
     * @param feature the feature to be added to the device
     * @param pin a pin for locked features
     * @return the result of the operation
     */
    @Throws(MyAccountAuthException::class, MyAccountMissingParameterException::class,
            MyAccountGenericErrorException::class, ClientException::class, GenericErrorException::class,
            JSONException::class)
    /**
     * All addFeature forms converge here. Implementations must accept a null brand and a null pin,
     * and may throw JSONException while building the feature request.
     */
    fun addFeature(datToken: String,
                   applicationId: String,
                   brand: String?,
                   feature: FeatureRequest,
                   pin: String?): Boolean

    /**
     * Remove a PAR specific feature from the targeted device.
     *
     * @param datToken the DAT token giving authority to perform the request
     * @param applicationId the unique ID of a consuming application
     * @param featureCode the code of the feature to be removed
     * @return the result of the operation
     */
    @Throws(MyAccountAuthException::class, MyAccountMissingParameterException::class,
            MyAccountGenericErrorException::class, ClientException::class, GenericErrorException::class)
    /**
     * This removes without a brand or a pin, delegating both as null.
     */
    fun removeFeature(datToken: String,
                      applicationId: String,
                      featureCode: String): Boolean {
        return removeFeature(
                datToken = datToken,
                applicationId = applicationId,
                brand = null,
                featureCode = featureCode,
                pin = null)
    }

    /**
     * Remove a PAR specific feature from the targeted device.
     *
     * @param datToken the DAT token giving authority to perform the request
     * @param applicationId the unique ID of a consuming application
     * @param brand the brand of the target subscription
     * @param featureCode the code of the feature to be removed
     * @return the result of the operation
     */
    @Throws(MyAccountAuthException::class, MyAccountMissingParameterException::class,
            MyAccountGenericErrorException::class, ClientException::class, GenericErrorException::class)
    /**
     * This forwards the brand and leaves the pin null, so it cannot supply a pin for a locked
     * feature.
     */
    fun removeFeature(datToken: String,
                      applicationId: String,
                      brand: String?,
                      featureCode: String): Boolean {
        return removeFeature(
                datToken = datToken,
                applicationId = applicationId,
                brand = brand,
                featureCode = featureCode,
                pin = null)
    }

    /**
     * Remove a PAR specific feature from the targeted device.
     *
     * @param datToken the DAT token giving authority to perform the request
     * @param applicationId the unique ID of a consuming application
     * @param brand the brand of the target subscription
     * @param featureCode the code of the feature to be removed
     * @param pin a pin for locked features
     * @return the result of the operation
     */
    @Throws(MyAccountAuthException::class, MyAccountMissingParameterException::class,
            MyAccountGenericErrorException::class, ClientException::class, GenericErrorException::class)
    /**
     * All removeFeature forms converge here with a nullable brand and pin.
     */
    fun removeFeature(datToken: String,
                      applicationId: String,
                      brand: String?,
                      featureCode: String,
                      pin: String?): Boolean

    /**
     * Get the unique ID of the targeted device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @return the unique ID found or null if the subscription does not exist
     */
    @Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class,
            UnrecoverableAuthException::class, ClientException::class)
    /**
     * Null means no subscription exists for the device. That is a normal result, not an error.
     */
    fun getSubscriberId(token: OAuthToken): String?

    /**
     * Get the unique ID of the targeted device.
     *
     * @param clientId the oAuth client key giving authority to perform the request
     * @param clientSecret the oAuth secret value giving authority to perform the request
     * @return the unique ID found or null if the subscription does not exist
     */
    @Throws(GenericErrorException::class, MissingParameterException::class, UnrecoverableAuthException::class,
            ClientException::class)
    /**
     * This is the client-credential lookup, where null likewise means no subscription.
     */
    fun getSubscriberId(clientId: String,
                        clientSecret: String): String?

    /**
     * Get info related to the subscription of the targeted device.
     *
     * @param datToken the DAT token giving authority to perform the request
     * @param applicationId the unique ID of a consuming application
     * @return the subscriber information of the targeted device
     */
    @Throws(MyAccountAuthException::class, MyAccountMissingParameterException::class,
            MyAccountGenericErrorException::class, ClientException::class)
    /**
     * The result is nullable. A null brand is passed when none is given.
     */
    fun getSubscriberInformation(datToken: String,
                                 applicationId: String): SubscriberInfo? {
        return getSubscriberInformation(
                datToken = datToken,
                applicationId = applicationId,
                brand = null)
    }

    /**
     * Get info related to the subscription of the targeted device.
     *
     * @param datToken the DAT token giving authority to perform the request
     * @param applicationId the unique ID of a consuming application
     * @param brand the brand of the target subscription
     * @return the subscriber information of the targeted device
     */
    @Throws(MyAccountAuthException::class, MyAccountMissingParameterException::class,
            MyAccountGenericErrorException::class, ClientException::class)
    /**
     * The brand is nullable and optional for the target subscription.
     */
    fun getSubscriberInformation(datToken: String,
                                 applicationId: String,
                                 brand: String?): SubscriberInfo?

    /**
     * Get a list of the currently configured features on the targeted device.
     *
     * @param datToken the DAT token giving authority to perform the request
     * @param applicationId the unique ID of a consuming application
     * @return the list of configured features
     */
    @Throws(MyAccountAuthException::class, MyAccountMissingParameterException::class,
            MyAccountGenericErrorException::class, ClientException::class)
    /**
     * This delegates with a null brand. The returned list may contain null entries.
     */
    fun getCurrentFeatures(datToken: String,
                           applicationId: String): List<FeatureInfo?> {
        return getCurrentFeatures(
                datToken = datToken,
                applicationId = applicationId,
                brand = null)
    }

    /**
     * Get a list of the currently configured features on the targeted device.
     *
     * @param datToken the DAT token giving authority to perform the request
     * @param applicationId the unique ID of a consuming application
     * @param brand the brand of the target subscription
     * @return the list of configured features
     */
    @Throws(MyAccountAuthException::class, MyAccountMissingParameterException::class,
            MyAccountGenericErrorException::class, ClientException::class)
    /**
     * The list elements are nullable, the same as getSupportedFeatures.
     */
    fun getCurrentFeatures(datToken: String,
                           applicationId: String,
                           brand: String?): List<FeatureInfo?>

    /**
     * Get info related to a specific feature on the targeted device.
     *
     * @param datToken the DAT token giving authority to perform the request
     * @param applicationId the unique ID of a consuming application
     * @param featureCode the code of the feature to retrieve info for
     * @return the feature info
     */
    @Throws(MyAccountAuthException::class, MyAccountMissingParameterException::class,
            MyAccountGenericErrorException::class, ClientException::class, GenericErrorException::class)
    /**
     * The brand defaults to null. The result is nullable when no info is found for the feature
     * code.
     */
    fun getFeatureInfo(datToken: String,
                       applicationId: String,
                       featureCode: String): FeatureInfo? {
        return getFeatureInfo(
                datToken = datToken,
                applicationId = applicationId,
                brand = null,
                featureCode = featureCode)
    }

    /**
     * Get info related to a specific feature on the targeted device.
     *
     * @param datToken the DAT token giving authority to perform the request
     * @param applicationId the unique ID of a consuming application
     * @param brand the brand of the target subscription
     * @param featureCode the code of the feature to retrieve info for
     * @return the feature info
     */
    @Throws(MyAccountAuthException::class, MyAccountMissingParameterException::class,
            MyAccountGenericErrorException::class, ClientException::class, GenericErrorException::class)
    /**
     * Note the parameter order: brand comes before featureCode, unlike the three-argument form,
     * where featureCode is third.
     */
    fun getFeatureInfo(datToken: String,
                       applicationId: String,
                       brand: String?,
                       featureCode: String): FeatureInfo?

    /**
     * Get the unbilled usage info of the active device.
     *
     * @param token the oAuth token giving authority to perform the request
     * @return the unbilled usage info
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class,
            GenericErrorException::class, ClientException::class)
    /**
     * Unlike most lookups here, this returns a non-null UnbilledUsageInfo, so failures are
     * reported only through the declared exceptions.
     */
    fun getUnbilledUsageInfo(token: OAuthToken): UnbilledUsageInfo

    /**
     * The cross-provisioned constants are the full set of values getCrossProvisionedStatus is
     * documented to return. Minus one is reserved for an undetermined status, and zero means not
     * cross-provisioned, so new states must take values above the existing ones to keep those
     * meanings.
     */
    companion object {

        /** Indicates an error was encountered and the cross provisioned status of the device could not be determined. */
        const val CROSS_PROVISIONED_UNKNOWN = -1

        /** Indicates the device is not currently cross provisioned. */
        const val NOT_CROSS_PROVISIONED = 0

        /** Indicates the device is cross provisioned with Sprint. */
        const val CROSS_PROVISIONED_SPRINT = 1

        /** Indicates the device is cross provisioned with Boost. */
        const val CROSS_PROVISIONED_BOOST = 2

        /** Indicates the device is cross provisioned with Assurance. */
        const val CROSS_PROVISIONED_ASSURANCE = 3

        /**
         * Obtain an instance of the subscriber manager
         *
         * @param context the context of the calling class
         * @return the subscriber manager instance
         */
        operator fun get(context: Context): SubscriberManager {
            // A null subscription ID is passed here, so this overload never targets a specific
            // slot; callers needing a slot must use the two-argument form.
            return SubscriberManagerImpl.get(context, null)
        }

        /**
         * Obtain an instance of the subscriber manager
         *
         * @param context the context of the calling class
         * @param subscriptionId the subscription ID if the specific slot is desired
         * @return the subscriber manager instance
         */
        operator fun get(context: Context,
                         subscriptionId: Int?): SubscriberManager {
            // Both factory overloads go through the same implementation entry point, and only the
            // subscription ID differs, so any instance rules live in that call and not here.
            return SubscriberManagerImpl.get(context, subscriptionId)
        }
    }
}
