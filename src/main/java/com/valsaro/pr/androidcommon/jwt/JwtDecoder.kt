/*
 * Turns a compact JWT string into a Jwt object. It splits the string on dots, Base64-decodes the
 * first two segments and parses them as JSON into a JwtHeader and a JwtPayload. The third segment
 * is kept undecoded as the signature.
 */
package com.valsaro.pr.androidcommon.jwt

import android.util.Base64

import com.valsaro.pr.androidcommon.jwt.model.Jwt
import com.valsaro.pr.androidcommon.jwt.model.JwtHeader
import com.valsaro.pr.androidcommon.jwt.model.JwtPayload

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import java.nio.charset.StandardCharsets

object JwtDecoder {

    /**
     * A null or invalid input is caught and yields an empty string, which the JSON parsing below
     * then rejects.
     */
    @JvmStatic
    fun decodeBase64(encodedString: String?): String {
        var decodedString = ""
        try {
            decodedString = String(Base64.decode(encodedString, Base64.DEFAULT), StandardCharsets.UTF_8)
        } catch (e: Exception) {
            // undecodable input yields an empty string
        }
        return decodedString
    }

    @JvmStatic
    fun fromEncodedString(tokenString: String): Jwt {
        val tokenParts = tokenString.split(".")

        // Extra segments are ignored. For example, "a.b.c.d" passes this check, and its signature
        // becomes "c".
        if (tokenParts.size < 3) {
            throw IllegalArgumentException("Invalid encoded JWT string.")
        }

        val headerString = decodeBase64(tokenParts[0])
        val payloadString = decodeBase64(tokenParts[1])
        val signatureString = tokenParts[2]
        // With ignoreUnknownKeys, fields that the model classes do not declare do not make parsing
        // fail.
        val jsonParser = Json { ignoreUnknownKeys = true }
        val header = jsonParser.decodeFromString<JwtHeader>(headerString)
        val payload = Json { ignoreUnknownKeys = true }.decodeFromString<JwtPayload>(payloadString)

        return Jwt(tokenString, header, payload, signatureString)
    }
}
