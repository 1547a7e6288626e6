/*
 * Serializable device fields; each defaults to null, so any of them may be missing from decoded
 * input.
 */
package com.valsaro.pr.androidcommon.jwt.model

import com.valsaro.pr.androidcommon.obfuscation.DontObfuscateFields
import kotlinx.serialization.Serializable

@Serializable
data class JwtDevice(
    val cnf: String? = null,
    val msisdn: String? = null,
    val imei: String? = null,
    val imsi: String? = null
) : DontObfuscateFields
