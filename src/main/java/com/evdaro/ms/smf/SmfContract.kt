/*
 * Gathers, in one singleton, the constants that callers and the service must agree on: endpoint
 * path templates grouped by resource, intent action and extra keys, request method codes,
 * placeholder tokens for path segments, cache keys and OAuth scope strings. Every endpoint
 * template is a compile-time string built from a base prefix, and braces such as {deviceId} mark
 * the segments that the matching Requests path tokens spell out. The Responses group holds JSON
 * tag names and two error models, ErrorResponse and MyAccountErrorResponse. Each model parses an
 * "errors" array from a JSONObject into a mutable list, accepts more entries through chained
 * addError calls, and prints itself back as indented JSON. JSON failures during parsing or
 * printing are caught and logged through TreeLogger rather than passed to the caller.
 */
package com.evdaro.ms.smf

import logging.TreeLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SmfContract {
    /**
     * This package name is kept apart from the service package list below and is not one of the
     * names SMF_PACKAGE_NAMES returns.
     */
    const val CDM_PACKAGE_NAME = "com.evdaro.ms.cdm"

    /**
     * Private, so code outside this object can reach the four names only through
     * SMF_PACKAGE_NAMES.
     */
    private val SERVICE_PACKAGE_NAMES = arrayOf(
            "com.evdaro.ms.smf.services",
            "com.evdaro.ms.smf.carrierhub",
            "com.boost.ms.smf.carrierhub",
            "com.valsaro.ms.smf.carrierhub")

    /**
     * The getter hands back the same array instance on every call rather than a copy, so an
     * element written through one reader is seen by every later reader.
     */
    val SMF_PACKAGE_NAMES: Array<String>
        get() = SERVICE_PACKAGE_NAMES

    /**
     * Every piece is const, so each template that embeds this prefix is a single compile-time
     * string; for example, API_METRICS is exactly "/smf/2.0/metrics".
     */
    private const val BASE_PATH_V2 = "/smf/2.0"
    private const val BASE_PATH_V3 = "/smf/3.0"

    /*
     * APIs
     */

    object Metrics {
        const val API_METRICS = "$BASE_PATH_V2/metrics"
    }

    object Device {
        const val API_QUERY_DEVICE_CAPABILITY = "$BASE_PATH_V2/devices/capabilities"
        const val API_QUERY_DEVICE_CAPABILITY_DEVICE_ID = "$BASE_PATH_V2/devices/{deviceId}/capabilities"
        /**
         * Builds on the device-scoped template, so it expands to
         * "/smf/2.0/devices/{deviceId}/capabilities/{capability_id}" and has two segments to fill,
         * those named by DEVICE_ID_PATH and CAPABILITY_ID_PATH.
         */
        const val API_QUERY_DEVICE_CAPABILITY_DEVICE_ID_BY_ID = "$API_QUERY_DEVICE_CAPABILITY_DEVICE_ID/{capability_id}"
        const val API_QUERY_COMPATIABLE_SIM_KIT_INFO = "$BASE_PATH_V2/devices/simkit"
        /**
         * Expands to "/smf/2.0/devices/simkit/{deviceId}/{brand}/info/{channel}". Its three
         * placeholders are spelled exactly like Requests.DEVICE_ID_PATH, BRAND_PATH and
         * CHANNEL_PATH.
         */
        const val API_QUERY_COMPATIABLE_SIM_KIT_INFO_BY_ID = "$API_QUERY_COMPATIABLE_SIM_KIT_INFO/{deviceId}/{brand}/info/{channel}"
        const val API_QUERY_DEVICE = "$BASE_PATH_V2/devices"
        /**
         * Here the id follows an "id" segment, while the profile and health templates put
         * {deviceId} directly after "devices".
         */
        const val API_QUERY_DEVICE_BY_ID = "$BASE_PATH_V2/devices/id/{deviceId}"
        const val API_DEVICE_PROFILE = "$BASE_PATH_V2/devices/{deviceId}/profile"
        const val API_DEVICE_HEALTH = "$BASE_PATH_V2/devices/{deviceId}/health"
        const val API_ADD_FOREIGN_DEVICE = "$BASE_PATH_V2/devices/foreign"
        /**
         * Appends one {deviceId} segment to the foreign-device path, giving
         * "/smf/2.0/devices/foreign/{deviceId}".
         */
        const val API_ADD_FOREIGN_DEVICE_BY_ID = "$API_ADD_FOREIGN_DEVICE/{deviceId}"
        const val API_DEVICE_VALIDATION = "$BASE_PATH_V2/devices/validate"
        const val API_DEVICE_RESKU = "$BASE_PATH_V2/devices/resku"
        /**
         * Of the two resku templates, the plain one has no placeholder and this one puts
         * {deviceId} between "devices" and "resku".
         */
        const val API_DEVICE_RESKU_BY_DEVICE_ID = "$BASE_PATH_V2/devices/{deviceId}/resku"
        // Not under BASE_PATH_V2
        const val API_DEVICE_UPSELL = "/smf/3.0/devices/targeted/profiling"
    }

    object Service

    /**
     * Most paths here sit under the 2.0 prefix and carry no placeholder. The subscriber info,
     * cross-company customer and feature paths use roots of their own.
     */
    object Subscriber {
        const val API_QUERY_SUBSCRIBER = "$BASE_PATH_V2/subscribers"
        const val API_QUERY_SUBSCRIBER_OPTIONS = "$BASE_PATH_V2/subscribers/options"
        const val API_QUERY_SUBSCRIBER_UNBILLED_USAGE = "$BASE_PATH_V2/subscribers/usage/unbilled"
        const val API_ADD_SUBSCRIBER_OPTION = "$BASE_PATH_V2/subscribers/options/add"
        const val API_REMOVE_SUBSCRIBER_OPTION = "$BASE_PATH_V2/subscribers/options/remove"
        const val API_ADD_SUBSCRIBER_SOC = "$BASE_PATH_V2/subscribers/socs/add"
        const val API_REMOVE_SUBSCRIBER_SOC = "$BASE_PATH_V2/subscribers/socs/remove"
        const val API_MESSAGE_SUBSCRIBER = "$BASE_PATH_V2/subscribers/message"
        const val API_SWAP_DEVICE = "$BASE_PATH_V2/subscribers/device/swap"
        const val API_VALIDATE_SWAP = "$BASE_PATH_V2/subscribers/swap/validate"
        const val API_QUERY_CONTENT_PRICING = "$BASE_PATH_V2/subscribers/content/pricing"
        const val API_PURCHASE_CONTENT = "$BASE_PATH_V2/subscribers/content/purchase"
        const val API_REFUND_CONTENT = "$BASE_PATH_V2/subscribers/content/refund"
        const val API_CANCEL_SUBSCRIPTION = "$BASE_PATH_V2/subscribers/content/subscriptions/remove"
        const val API_SUBSCRIBER_INFO = "/vaspcs/v1/csf/subscribers"
        const val API_CROSS_COMPANY_CUSTOMER = "/customer-identity/v2/cross-company-customers/msisdn-search"
        const val API_CARRIER_BILLING_VERIFY = "$BASE_PATH_V2/subscribers/billing/eligibility"
        const val API_CARRIER_BILLING_PURCHASE = "$BASE_PATH_V2/subscribers/billing/purchase"
        const val API_CARRIER_BILLING_REFUND = "$BASE_PATH_V2/subscribers/billing/refund"
        const val API_SUPPORTED_FEATURES = "/mas/v1/supported/features"
        const val API_CURRENT_FEATURES = "/mas/v1/features"
        /**
         * API_FEATURE_DETAILS, API_ADD_FEATURE and API_REMOVE_FEATURE hold the same string, so
         * comparing an endpoint against these constants cannot tell the three apart.
         */
        const val API_FEATURE_DETAILS = "/mas/v1/feature"
        const val API_ADD_FEATURE = "/mas/v1/feature"
        const val API_REMOVE_FEATURE = "/mas/v1/feature"
    }

    object Account {
        const val API_QUERY_ACCOUNTS = "$BASE_PATH_V2/accounts"
        /**
         * Expands to "/smf/2.0/accounts/{ban}/subscribers", whose {ban} segment is the token
         * Requests.BAN_PATH names.
         */
        const val API_QUERY_ACCOUNT_SUBSCRIBERS = "$API_QUERY_ACCOUNTS/{ban}/subscribers"
    }

    /*
     * INTENTS
     */

    object Intents {
        const val ACTION_RECEIVE_MESSAGE = "com.evdaro.ms.smf.action.RECEIVE"

        /**
         * The package-name, label and return-intent keys are namespaced under the services
         * package. EXTRA_PUSH_PAYLOAD is a short bare key instead.
         */
        const val EXTRA_PACKAGE_NAME = "com.evdaro.ms.smf.services.extra.PACKAGE_NAME"
        const val EXTRA_APP_LABEL = "com.evdaro.ms.smf.services.extra.APP_LABEL"
        const val EXTRA_RETURN_INTENT = "com.evdaro.ms.smf.services.extra.RETURN_INTENT"
        const val EXTRA_PUSH_PAYLOAD = "smf_push_payload"
    }

    /*
     * EXTRA KEYS
     */

    object Requests {
        /**
         * The first four keys carry a request's body, body type, endpoint and method. Every key in
         * this object begins with the smf_ prefix.
         */
        const val EXTRA_REQUEST_BODY = "smf_request_body"
        const val EXTRA_REQUEST_BODY_TYPE = "smf_request_body_type"
        const val EXTRA_API_ENDPOINT = "smf_api_endpoint"
        const val EXTRA_REQUEST_METHOD = "smf_request_method"

        const val EXTRA_ALT_UI_OPTION = "smf_alt_ui_option"
        const val EXTRA_EVENT_HANDLER = "smf_event_handler"
        const val EXTRA_SUBSCRIPTION_SELECT_MESSAGE = "smf_subscription_select_message"
        const val EXTRA_SUBSCRIPTION_ID = "smf_subscription_id"
        const val EXTRA_SUB_ID = "smf_sub_id"
        const val EXTRA_PIN = "smf_pin"
        const val EXTRA_EVENT_NAMES = "smf_event_names"

        const val EXTRA_APPLICATION_ID = "smf_application_id"
        const val EXTRA_TRACKING_ID = "smf_tracking_id"
        const val EXTRA_TRANSACTION_ID = "smf_transaction_id"

        /**
         * Most identifier keys come in pairs: a smf_use_ key and a matching key ending in _req.
         * The chub token, GID1, IMEI decimal, IMPI, IMPU, MEID decimal and OTA keys have no _req
         * partner.
         */
        const val EXTRA_USE_AUTHENTICATION_TOKEN = "smf_use_authentication_token"
        const val EXTRA_USE_AUTHENTICATION_TOKEN_REQUIRED = "smf_use_authentication_token_req"
        const val EXTRA_USE_CHUB_TOKEN = "smf_use_chub_token"
        const val EXTRA_USE_CDMA_MDN = "smf_use_cdma_mdn"
        const val EXTRA_USE_CDMA_MDN_REQUIRED = "smf_use_cdma_mdn_req"
        const val EXTRA_USE_CDMA_MSID = "smf_use_cdma_msid"
        const val EXTRA_USE_CDMA_MSID_REQUIRED = "smf_use_cdma_msid_req"
        const val EXTRA_USE_CDMA_NAI = "smf_use_cdma_nai"
        const val EXTRA_USE_CDMA_NAI_REQUIRED = "smf_use_cdma_nai_req"
        const val EXTRA_USE_EUIMID = "smf_use_euimid"
        const val EXTRA_USE_EUIMID_REQUIRED = "smf_use_euimid_req"
        const val EXTRA_USE_GID1 = "smf_use_gid1"
        const val EXTRA_USE_ICCID = "smf_use_iccid"
        const val EXTRA_USE_ICCID_REQUIRED = "smf_use_iccid_req"
        const val EXTRA_USE_IMEI = "smf_use_imei"
        const val EXTRA_USE_IMEI_REQUIRED = "smf_use_imei_req"
        const val EXTRA_USE_IMEI_DECIMAL = "smf_use_imei_decimal"
        const val EXTRA_USE_IMPI = "smf_use_impi"
        const val EXTRA_USE_IMPU = "smf_use_impu"
        const val EXTRA_USE_LTE_IMSI = "smf_use_lte_imsi"
        const val EXTRA_USE_LTE_IMSI_REQUIRED = "smf_use_lte_imsi_req"
        const val EXTRA_USE_MEID = "smf_use_meid"
        const val EXTRA_USE_MEID_REQUIRED = "smf_use_meid_req"
        const val EXTRA_USE_MEID_DECIMAL = "smf_use_meid_decimal"
        const val EXTRA_USE_MSISDN = "smf_use_msisdn"
        const val EXTRA_USE_MSISDN_REQUIRED = "smf_use_msisdn_req"
        const val EXTRA_USE_OTA = "smf_use_ota"

        /**
         * Eleven keys for OAuth fields, all under the smf_oauth_ prefix, covering client
         * credentials, grant and response types, redirect URI, code, user credentials, tokens and
         * brand.
         */
        const val EXTRA_OAUTH_CLIENT_ID = "smf_oauth_client_id"
        const val EXTRA_OAUTH_CLIENT_SECRET = "smf_oauth_client_secret"
        const val EXTRA_OAUTH_GRANT_TYPE = "smf_oauth_grant_type"
        const val EXTRA_OAUTH_RESPONSE_TYPE = "smf_oauth_response_type"
        const val EXTRA_OAUTH_REDIRECT_URI = "smf_oauth_redirect_uri"
        const val EXTRA_OAUTH_CODE = "smf_oauth_code"
        const val EXTRA_OAUTH_USERNAME = "smf_oauth_username"
        const val EXTRA_OAUTH_PASSWORD = "smf_oauth_password"
        const val EXTRA_OAUTH_TOKEN = "smf_oauth_token"
        const val EXTRA_OAUTH_REFRESH_TOKEN = "smf_oauth_refresh_token"
        const val EXTRA_OAUTH_BRAND = "smf_oauth_brand"

        /* Additional xP Metadata */
        const val EXTRA_XP = "smf_xp"

        const val EXTRA_TELECOM_IDS = "smf_telecom_identifiers"
        const val EXTRA_DAT_TOKEN = "smf_dat_token"
        const val EXTRA_CHUB_TOKEN = "smf_chub_token"
        const val EXTRA_ACTIVATION_REASON = "smf_activiation_reason"

        const val EXTRA_BRAND = "smf_brand"

        // Request Methods
        const val REQUEST_METHOD_QUERY = 0
        /**
         * Counting REQUEST_METHOD_QUERY at 0, the four method codes run from 0 to 3 without gaps,
         * in the order query, insert, modify, delete.
         */
        const val REQUEST_METHOD_INSERT = 1
        const val REQUEST_METHOD_MODIFY = 2
        const val REQUEST_METHOD_DELETE = 3

        // Path Parameters
        const val BAN_PATH = "{ban}"
        /**
         * Each token keeps its braces, so it matches a template segment literally. Replacing
         * DEVICE_ID_PATH in API_QUERY_DEVICE_BY_ID with "42" through String.replace gives
         * "/smf/2.0/devices/id/42".
         */
        const val CDMA_MDN_PATH = "{mdn}"
        const val CDMA_MSID_PATH = "{msid}"
        const val CDMA_NAI_PATH = "{nai}"
        const val DEVICE_ID_PATH = "{deviceId}"
        const val ICCID_PATH = "{iccid}"
        const val IMEI_PATH = "{imei}"
        const val LTE_IMSI_PATH = "{lte_imsi}"
        const val EUIMID_PATH = "{euimid}"
        const val MSISDN_PATH = "{msisdn}"
        const val MEID_PATH = "{meid}"
        const val BRAND_PATH = "{brand}"
        const val CHANNEL_PATH = "{channel}"
        /**
         * The brace text uses an underscore, as in the capability template in Device. Token and
         * template must agree character for character, or the segment is left unreplaced.
         */
        const val CAPABILITY_ID_PATH="{capability_id}"
    }

    object Responses {
        /**
         * Key names for the response body and the original request; like the request keys, they
         * use the smf_ prefix.
         */
        const val EXTRA_RESPONSE_BODY = "smf_response_body"
        const val EXTRA_ORIGINAL_REQUEST = "smf_original_request"

        /**
         * Open base class with no state. Its companion names the top-level JSON tags, and the
         * error models below extend it.
         */
        open class BaseResponse {
            companion object {

                const val TAG_DATA = "data"
                const val TAG_ACCOUNT = "account"
                const val TAG_ACCOUNTS = "accounts"
                const val TAG_CUSTOMER = "customer"
                const val TAG_META = "meta"
                const val TAG_RATE_LIMITING = "rate"
                const val TAG_TTL = "ttl"
            }
        }

        /**
         * Its companion declares TAG_DATA again with the same value "data", so either qualifier
         * gives the same key.
         */
        class ListResponse<out T> : BaseResponse() {
            companion object {
                const val TAG_RESULTS = "results"
                const val TAG_DATA = "data"
            }
        }

        class StatusCodeResponse : BaseResponse() {
            companion object {
                const val TAG_STATUS_CODE = "statusCode"
            }
        }

        /**
         * Does not extend BaseResponse; it only names the userStatus and features tags.
         */
        open class MyAccountResponse {
            companion object {
                const val TAG_USER_STATUS = "userStatus"
                const val TAG_FEATURES = "features"
            }
        }

        /**
         * Each addError overload appends to errors and returns this, so calls chain, as in
         * ErrorResponse().addError(Error.CODE_FORBIDDEN, "denied").addError(Error.CODE_INTERNAL,
         * "later").
         */
        class ErrorResponse : BaseResponse() {

            /**
             * Keeps insertion order, which toString reproduces in its output array; duplicate
             * entries are kept as they are.
             */
            val errors = mutableListOf<Error>()

            class Error {
                // Starts at 0, a value none of the CODE_ constants uses, so an Error whose code is
                // never set carries 0.
                var code: Int = 0
                var friendlyDescription: String? = null
                var message: String? = null
                var system: String? = null
                var systemCode: String? = null
                // Holds extra key/value pairs. fromJsonObject puts here every key outside the four
                // it excludes, and toString writes each entry back as its own field of the error
                // object.
                val values: MutableMap<String, String> = hashMapOf()

                companion object {
                    // Codes 1 to 14 run consecutively, and CODE_OAUTH stands apart at 4200.
                    const val CODE_REQUEST_INVALID = 1
                    const val CODE_REQUEST_FAILED = 2
                    const val CODE_REQUEST_MISSING_PARAMETER = 3
                    const val CODE_DATA_SOURCE_ERROR = 4
                    const val CODE_FORBIDDEN = 5
                    const val CODE_TOKEN_INVALID = 6

                    const val CODE_RATE_LIMIT = 7
                    const val EXTRA_RATE_LIMIT_LIMIT = "X-Rate-Limit-Limit"
                    const val EXTRA_RATE_LIMIT_REMAINING = "X-Rate-Limit-Remaining"
                    const val EXTRA_RATE_LIMIT_RESET = "X-Rate-Limit-Reset"

                    const val CODE_HTTP = 8
                    const val CODE_INTERNAL = 9
                    const val CODE_NOT_SUPPORTED = 10
                    const val CODE_NEED_MORE_INFORMATION = 11
                    const val CODE_CLIENT_LOCKOUT = 12

                    const val CODE_TOKEN_SAVE_FAILED = 13
                    const val CODE_PERMISSION = 14

                    const val CODE_OAUTH = 4200

                    // TAG_SYSTEM_MESSAGE and TAG_USER_MESSAGE are declared here, but this class's
                    // parser reads only code, friendlyDescription, message, system and systemCode
                    // by name, so those two keys end up in values.
                    const val TAG_CODE = "code"
                    const val TAG_MESSAGE = "message"
                    const val TAG_SYSTEM = "system"
                    const val TAG_SYSTEM_CODE = "systemCode"
                    const val TAG_FRIENDLY_DESCRIPTION = "friendlyDescription"
                    const val TAG_SYSTEM_MESSAGE = "systemMessage"
                    const val TAG_USER_MESSAGE = "userMessage"
                }
            }

            /**
             * Appends the given instance itself, so later changes to that Error also show in this
             * response.
             */
            fun addError(error: Error): ErrorResponse {
                errors.add(error)
                return this
            }

            fun addError(code: Int, message: String): ErrorResponse {
                // Shorthand that leaves friendlyDescription, system, systemCode and values null.
                return addError(code, null, message, null, null, null)
            }

            fun addError(code: Int, message: String, values: Map<String, String>): ErrorResponse {
                // Like the two-argument form, but the given map's entries are copied into the new
                // Error's values.
                return addError(code, null, message, null, null, values)
            }

            /**
             * Builds a fresh Error on every call. The map is copied with putAll only when it is
             * non-null and non-empty, so null and an empty map give the same result, and the
             * caller's map object is never kept.
             */
            fun addError(code: Int, friendlyDescription: String?, message: String, system: String?, systemCode: String?, values: Map<String, String>?): ErrorResponse {
                val error = ErrorResponse.Error()
                error.code = code
                error.friendlyDescription = friendlyDescription
                error.message = message
                error.system = system
                error.systemCode = systemCode
                if (values != null && !values.isEmpty()) {
                    error.values.putAll(values)
                }
                this.errors.add(error)
                return this
            }

            companion object {

                const val TAG_ERRORS = "errors"

                @JvmStatic
                fun fromJsonObject(response: JSONObject?): ErrorResponse? {
                    response ?: return null

                    val errorResponse = ErrorResponse()
                    try {
                        // A missing errors key is not treated as a failure; the empty response
                        // simply comes back.
                        if (response.has(TAG_ERRORS)) {
                            val errors = response.getJSONArray(TAG_ERRORS)
                            val length = errors.length()
                            // The length check keeps the do-while from reading index 0 of an empty
                            // array. With length 3 the body runs for i = 0, 1 and 2, then stops
                            // when ++i reaches 3.
                            if (length > 0) {
                                var i = 0
                                do {
                                    // Each entry has its own try, so a bad entry is logged and
                                    // skipped while later entries still parse. A bad entry is one
                                    // that is not an object or has no readable integer code.
                                    try {
                                        val oError = errors.getJSONObject(i)
                                        val error = Error()
                                        // getInt throws when code is missing or cannot be read as
                                        // a number, which drops this whole entry.
                                        error.code = oError.getInt(Error.TAG_CODE)
                                        if (oError.has(Error.TAG_FRIENDLY_DESCRIPTION)) {
                                            error.friendlyDescription = oError.getString(Error.TAG_FRIENDLY_DESCRIPTION)
                                        }
                                        if (oError.has(Error.TAG_MESSAGE)) {
                                            error.message = oError.getString(Error.TAG_MESSAGE)
                                        }
                                        if (oError.has(Error.TAG_SYSTEM)) {
                                            error.system = oError.getString(Error.TAG_SYSTEM)
                                        }
                                        if (oError.has(Error.TAG_SYSTEM_CODE)) {
                                            error.systemCode = oError.getString(Error.TAG_SYSTEM_CODE)
                                        }
                                        // Copies every key except code, message, system and
                                        // systemCode into values. friendlyDescription is not
                                        // excluded, so it lands both in its field and in values.
                                        // For {"code":3,"field":"pin"}, values becomes
                                        // {field=pin}.
                                        val iterator = oError.keys()
                                        while (iterator.hasNext()) {
                                            val key = iterator.next()
                                            if (Error.TAG_CODE != key && Error.TAG_MESSAGE != key && Error.TAG_SYSTEM != key && Error.TAG_SYSTEM_CODE != key) {
                                                error.values[key] = oError.getString(key)
                                            }
                                        }
                                        // Added only after every field has been read, so a throw
                                        // anywhere above leaves no half-built entry in the list.
                                        errorResponse.addError(error)
                                    } catch (e: JSONException) {
                                        TreeLogger.error(e, "Problem parsing an error")
                                    }

                                } while (++i < length)
                            }
                        }
                    } catch (e: JSONException) {
                        TreeLogger.error(e, "Could not parse error")
                    }

                    return errorResponse
                }

                @JvmStatic
                fun isErrorResponse(jsonObject: JSONObject?): Boolean {
                    // A null object counts as an error here.
                    // MyAccountErrorResponse.isErrorResponse answers false for null instead, so
                    // the two checks are not interchangeable.
                    return jsonObject == null || jsonObject.has(TAG_ERRORS)
                }
            }

            /**
             * Optional strings that are null or empty are left out rather than written empty. With
             * no errors the result is "{}", a JSONException yields an empty string, and output is
             * indented by four spaces.
             */
            override fun toString(): String {
                try {
                    val jsonObject = JSONObject()
                    val errorsArray = JSONArray()
                    for (error in errors) {
                        val errorObject = JSONObject()
                        errorObject.put("code", error.code)
                        if ( !error.friendlyDescription.isNullOrEmpty() ) {
                            errorObject.put("friendlyDescription", error.friendlyDescription)
                        }
                        if ( !error.message.isNullOrEmpty() ) {
                            errorObject.put("message", error.message)
                        }
                        if ( !error.system.isNullOrEmpty() ) {
                            errorObject.put("system", error.system)
                        }
                        if ( !error.systemCode.isNullOrEmpty() ) {
                            errorObject.put("systemCode", error.systemCode)
                        }
                        // values entries are written after the named fields. An entry whose key
                        // repeats a named field, such as friendlyDescription copied in by the
                        // parser, overwrites that field with its own value.
                        if (error.values.isNotEmpty()) {
                            for (pair in error.values.entries) {
                                errorObject.put(pair.key, pair.value)
                            }
                        }
                        errorsArray.put(errorObject)
                    }
                    if (errorsArray.length() > 0) {
                        jsonObject.put("errors", errorsArray)
                    }
                    return jsonObject.toString(4)
                } catch (e: JSONException) {
                    TreeLogger.error(e, "Problem creating JSON error")
                }

                return ""
            }

        }

        /**
         * A second error model for entries shaped with reasonCode, systemMessage and userMessage.
         * It follows the same chaining and list rules as ErrorResponse but has no values map, so
         * unknown keys are dropped.
         */
        class MyAccountErrorResponse : BaseResponse() {

            val errors = mutableListOf<MyAccountError>()

            class MyAccountError {
                var code: Int = 0
                var reasonCode: String? = null
                var systemMessage: String? = null
                var userMessage: String? = null

                companion object {
                    const val TAG_CODE = "code"
                    const val TAG_REASON_CODE = "reasonCode"
                    const val TAG_SYSTEM_MESSAGE = "systemMessage"
                    const val TAG_USER_MESSAGE = "userMessage"
                }
            }

            fun addError(error: MyAccountError): MyAccountErrorResponse {
                errors.add(error)
                return this
            }

            /**
             * Stores all four arguments as given, nulls included.
             */
            fun addError(code: Int, reasonCode: String?, systemMessage: String?, userMessage: String?): MyAccountErrorResponse {
                val error = MyAccountError()
                error.code = code
                error.reasonCode = reasonCode
                error.systemMessage = systemMessage
                error.userMessage = userMessage
                this.errors.add(error)
                return this
            }

            companion object {

                const val TAG_ERRORS = "errors"

                @JvmStatic
                fun fromJsonObject(response: JSONObject?): MyAccountErrorResponse? {
                    response ?: return null

                    val errorResponse = MyAccountErrorResponse()
                    try {
                        if (response.has(TAG_ERRORS)) {
                            val errors = response.getJSONArray(TAG_ERRORS)
                            val length = errors.length()
                            if (length > 0) {
                                var i = 0
                                do {
                                    try {
                                        val oError = errors.getJSONObject(i)
                                        val error = MyAccountError()
                                        // optInt gives 0 when code is missing or unreadable, so
                                        // unlike ErrorResponse an entry without a code is still
                                        // kept.
                                        error.code = oError.optInt(MyAccountError.TAG_CODE)
                                        // The presence of reasonCode decides the format. When it
                                        // is present, the three fields are read with optString,
                                        // which yields an empty string rather than null for a
                                        // missing key. Otherwise a message key is taken as the
                                        // older format and stored in systemMessage; with neither
                                        // key, only code is set.
                                        if ( oError.has(MyAccountError.TAG_REASON_CODE) ) {
                                            error.reasonCode = oError.optString(MyAccountError.TAG_REASON_CODE)
                                            error.systemMessage = oError.optString(MyAccountError.TAG_SYSTEM_MESSAGE)
                                            error.userMessage = oError.optString(MyAccountError.TAG_USER_MESSAGE)
                                        } else if ( oError.has("message") ) { // older error format
                                            TreeLogger.info("error is old format")
                                            error.systemMessage = oError.optString("message")
                                        }
                                        errorResponse.addError(error)
                                    } catch (e: JSONException) {
                                        TreeLogger.error(e, "Problem parsing an error")
                                    }

                                } while (++i < length)
                            }
                        }
                    } catch (e: JSONException) {
                        TreeLogger.error(e, "Could not parse error")
                    }

                    return errorResponse
                }

                @JvmStatic
                fun isErrorResponse(jsonObject: JSONObject?): Boolean {
                    // Answers false for null, unlike ErrorResponse.isErrorResponse.
                    return if ( jsonObject == null ) false else jsonObject.has(TAG_ERRORS)
                }
            }

            /**
             * putOpt skips null values, so null fields are left out, while empty strings from the
             * parser are still written. code is an Int and is always written. With no errors the
             * result is "{}", and a JSONException yields an empty string.
             */
            override fun toString(): String {
                try {
                    val jsonObject = JSONObject()
                    val errorsArray = JSONArray()
                    for (error in errors) {
                        val errorObject = JSONObject()
                        errorObject.putOpt(MyAccountError.TAG_CODE, error.code)
                        errorObject.putOpt(MyAccountError.TAG_REASON_CODE, error.reasonCode)
                        errorObject.putOpt(MyAccountError.TAG_SYSTEM_MESSAGE, error.systemMessage)
                        errorObject.putOpt(MyAccountError.TAG_USER_MESSAGE, error.userMessage)
                        errorsArray.put(errorObject)
                    }
                    if (errorsArray.length() > 0) {
                        jsonObject.put("errors", errorsArray)
                    }
                    return jsonObject.toString(4)
                } catch (e: JSONException) {
                    TreeLogger.error(e, "Problem creating JSON error")
                }

                return ""
            }

        }
    }

    /*
     * CACHE
     */

    object Cache {
        /**
         * Two key names for a cached entry: the response itself and its expiry time.
         */
        const val TAG_RESPONSE = "response"
        const val TAG_EXPIRE_TIME = "expiry_time"
    }

    /*
     * SCOPES
     */

    object OAuth {

        /**
         * Scope values come in two forms, full URI strings and bare names, so each must be used
         * exactly as it stands here. Each privileged variant is a separate string, not a suffix
         * added at run time to its base scope.
         */
        object Scopes {
            const val ACCESS_BASIC_ACCOUNT_INFO = "https://deviceservices.evdaro.com/auth/access_basic_account_info"
            const val ACCESS_BASIC_SUBSCRIBER_INFO = "https://deviceservices.evdaro.com/auth/access_basic_sub_info"
            const val ACCESS_SECURE_ACCOUNT_INFO = "https://deviceservices.evdaro.com/auth/access_secure_account_info"
            const val ACCESS_SECURE_SUBSCRIBER_INFO = "https://deviceservices.evdaro.com/auth/access_secure_sub_info"
            const val ACCESS_SECURE_SUBSCRIBER_INFO_PRIVILEGED = "access_secure_sub_info_priv"
            const val ACCESS_DEVICE_INFO_V2 = "https://deviceservices.evdaro.com/auth/access_device_info"
            const val ACCESS_USAGE_INFO = "https://deviceservices.evdaro.com/auth/access_usage_info"
            const val ACCESS_DEVICE_HEALTH = "https://deviceservices.evdaro.com/auth/access_device_health"
            const val ACCESS_SUBSCRIBER_SERVICES = "https://deviceservices.evdaro.com/auth/access_subscriber_services"
            const val ACCESS_SUBSCRIBER_SERVICES_PRIVILEGED = "https://deviceservices.evdaro.com/auth/access_subscriber_services_priv"
            const val ACCESS_MARKETING_SUBSCRIBER_INFO = "https://deviceservices.evdaro.com/auth/access_marketing_sub_info"
            const val ACCESS_PACKAGE_USAGE_STATS = "https://deviceservices.evdaro.com/auth/access_package_usage_stats"
            const val ACCESS_PACKAGE_USAGE_STATS_PRIVILEGED = "https://deviceservices.evdaro.com/auth/access_package_usage_stats_priv"
            const val ACCESS_CNAP_SERVICE = "access_cnap_service"
            const val REPORT_METRICS = "https://deviceservices.evdaro.com/auth/report_metrics"
            const val ACCESS_CONTENT_INFO = "access_content_info"
            const val ACCESS_DEVICE_INFO = "access_device_info"
            const val ACCESS_PUSH_SERVICES = "access_push_services"
            const val ACCESS_OTA = "https://deviceservices.evdaro.com/auth/access_ota"
            const val MODIFY_DEVICE_GLOBAL_PROXY = "https://deviceservices.evdaro.com/auth/modify_device_global_proxy"
            const val MODIFY_SUBSCRIBER_DEVICES = "https://deviceservices.evdaro.com/auth/modify_subscriber_devices"
            const val MODIFY_SUBSCRIBER_SERVICES = "https://deviceservices.evdaro.com/auth/modify_subscriber_services"
            const val MODIFY_SUBSCRIBER_SERVICES_PRIVILEGED = "https://deviceservices.evdaro.com/auth/modify_subscriber_services_priv"
            const val MODIFY_CONTENT_INFO = "https://deviceservices.evdaro.com/auth/modify_content_info"
            const val ADD_FOREIGN_DEVICE = "https://deviceservices.evdaro.com/auth/add_foreign_device"
            const val MODIFY_CONTENT_INFO_PRIVILEGED = "modify_content_info_priv"
            const val MODIFY_DEVICE_HEALTH = "https://deviceservices.evdaro.com/auth/modify_device_health"
            const val MODIFY_DEVICE_INFORMATION = "https://deviceservices.evdaro.com/auth/modify_device_info"
            const val MESSAGE_SUBSCRIBER = "https://deviceservices.evdaro.com/auth/message_subscriber"
            const val ACCESS_DEG = "access_deg_info"
            const val MODIFY_CNAP_SERVICE = "modify_cnap_service"
        }
    }
}
