/*
 * Holds a JWT's header, payload and signature digest, plus its raw token text, which may be null.
 */
package com.valsaro.pr.androidcommon.jwt.model

import com.valsaro.pr.androidcommon.obfuscation.DontObfuscateFields
import kotlinx.serialization.Serializable

@Serializable
data class Jwt(
    val raw: String?,
    val header: JwtHeader,
    val payload: JwtPayload,
    val signatureDigest: String
) : DontObfuscateFields
