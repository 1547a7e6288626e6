/*
 * Pairs a session JWT with its TTL, which is kept as a string rather than a number.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep

@Keep
data class SessionInfo(
    val sessionJWT: String,
    val sessionTTL: String
)
