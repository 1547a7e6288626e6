/*
 * Immutable response holder where every field is nullable, so readers must null-check each.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep

@Keep
data class ResponseData(
    val authorizationCode: String?,
    val keyInfo: List<KeyInfo>?,
    val sessionNumber: String?,
    val userId: String?
)
