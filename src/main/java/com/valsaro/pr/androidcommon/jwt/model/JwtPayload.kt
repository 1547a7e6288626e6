/*
 * Models JWT claims for kotlinx.serialization; iss, exp and iat have no defaults, so decoding
 * input without them fails, while the other claims are optional.
 */
package com.valsaro.pr.androidcommon.jwt.model

import com.valsaro.pr.androidcommon.obfuscation.DontObfuscateFields
import kotlinx.serialization.Serializable

@Serializable
data class JwtPayload(
    val sub: String = "",

    val iss: String,

    val device: JwtDevice? = null,

    val network: JwtNetwork? = null,

    val exp: Long,

    val aud: String? = null,

    val iat: Long,

    val cnf: String? = null
) : DontObfuscateFields
