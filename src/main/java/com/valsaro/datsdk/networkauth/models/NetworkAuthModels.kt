package com.valsaro.datsdk.networkauth.models

/**
 * What the caller asks a network authentication token for.
 */
data class NetworkAuthRequestConfig(
    val clientId: String,
    val useCurrentDat: Boolean,
    val oauthParams: HashMap<String, String>,
    val fcmId: String? = null
)

/**
 * The network authentication token: the authorization code and transaction id the network device
 * authentication service granted, with the OAuth parameters to redeem them.
 */
data class NetworkAuthToken(
    val authorizationCode: String,
    val transactionId: String,
    val oauthParams: Map<String, String>
)

data class App(val pushToken: String?, val cnf: String?)

data class Device(val il4NetId: String?, val il4NetType: String?, val imsi: String?, val imei: String?)

data class NDASAuthenticateRequestV1(val device: Device, val app: App, val oauthParams: Map<String, String>)

data class NDASAuthenticateSuccessResponseV1(val authorization_code: String, val sys_txn_id: String)

data class NDASAuthenticateErrorResponseV1(val sys_error_code: String?, val sys_error_detail: String, val error_description: String?)
