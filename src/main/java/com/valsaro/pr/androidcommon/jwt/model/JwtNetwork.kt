/*
 * Serializable model holding msisdn, imsi, imei, ggsnip and sgsnip strings; unlike JwtHeader, any
 * field absent from the input defaults to null rather than an empty string.
 */
package com.valsaro.pr.androidcommon.jwt.model

import com.valsaro.pr.androidcommon.obfuscation.DontObfuscateFields
import kotlinx.serialization.Serializable

@Serializable
data class JwtNetwork(
    val msisdn: String? = null,
    val imsi: String? = null,
    val imei: String? = null,
    val ggsnip: String? = null,
    val sgsnip: String? = null
) : DontObfuscateFields
