package com.evdaro.ms.smf.oauth

/**
 * An OAuth access token issued by the SMF service. Times are in seconds.
 */
interface OAuthToken {
    var grantType: String
    val expiresIn: Long
    val issuedAt: Long
    val refreshToken: String?
    val scopes: List<String>
    val tokenAlgorithm: String?
    val tokenSecret: String?
    val tokenKey: String?
    val tokenType: String?

    fun hasRefreshToken(): Boolean

    fun hasScope(scope: String): Boolean

    fun isValid(): Boolean

    fun toJsonString(): String?
}
