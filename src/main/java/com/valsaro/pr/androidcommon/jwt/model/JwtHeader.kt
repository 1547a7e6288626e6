/*
 * Models a JWT header for kotlinx.serialization; any typ, kid or alg field absent from the input
 * decodes as an empty string, not null.
 */
package com.valsaro.pr.androidcommon.jwt.model

import com.valsaro.pr.androidcommon.obfuscation.DontObfuscateFields
import kotlinx.serialization.Serializable

@Serializable
data class JwtHeader(
    val typ: String? = "",
    val kid: String? = "",
    val alg: String? = ""
) : DontObfuscateFields
