/*
 * Turns each JSON payload string from an upstream flow into a signed RS256 token whose header also
 * carries a "hash" field set to "Base64". The header and payload are base64url-encoded, joined
 * with a dot, signed through the PopTokenSigner and followed by the encoded signature. Signing
 * uses the given private key or, when that is null, the device key from RsaKeyPairHelper. Nothing
 * runs until the flow from toFlow is collected.
 */
package pop

import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.popsigning.CryptoUtils
import com.valsaro.popsigning.RsaKeyPairHelper
import java.security.PrivateKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import pop2.PopTokenSigner

class JwtBase64SignFlow(private val upstream: Flow<String>, private val privateKey: PrivateKey? = null, private val signer: PopTokenSigner) {

    /**
     * Each collection of the returned flow collects upstream again, wrapping this flow's collector
     * in a new JwtBase64SignCollector, so signing runs in the collecting coroutine.
     */
    fun toFlow(): Flow<String> = flow {
        upstream.collect(JwtBase64SignCollector(this,privateKey,signer))
    }

    class JwtBase64SignCollector(private val collector: FlowCollector<String>, private val privateKey: PrivateKey?, private val signer: PopTokenSigner) : FlowCollector<String> {

        override suspend fun emit(value: String) {
            val jwtPayload = value

            // The header text, including its spaces and newlines, is encoded as is, so changing
            // its formatting changes the signed bytes and the token.
            val header: String = CryptoUtils.encodeBase64Url(("{ \"typ\": \"JWT\",\n"
                    + "\"alg\": \"RS256\",\n" + "\"hash\": \"Base64\" }").toByteArray(Charsets.UTF_8))

            val payload= CryptoUtils.encodeBase64Url(jwtPayload.toByteArray(Charsets.UTF_8))

            // The signer signs this header.payload string, and the final token reuses it unchanged
            // as its first two parts.
            val unsignedJwt: String = "$header.$payload"
            AsdkLog.d("Unsigned jwt value %s", unsignedJwt)
            val signedjwtByte: ByteArray
            var signedjwt: String
            // With no key, the verify result is only logged, and the signature is used whether or
            // not it verified.
            signedjwtByte =
                if (privateKey == null) // no key given: sign with the device key and verify the result
                {
                    val signature: ByteArray = signer.sign(unsignedJwt, RsaKeyPairHelper.getDevicePrivateKey())
                    AsdkLog.d("Jwt signature length %s", signature.size)
                    val verified: Boolean = signer.verify(unsignedJwt, signature)
                    AsdkLog.d("getJwtBase64: verified = %s", verified)
                    signature
                } else {
                    val signature: ByteArray = signer.sign(unsignedJwt, privateKey)
                    AsdkLog.d("Jwt signature length %s", signature.size)
                    signature
                }

            // Exactly one header.payload.signature token goes downstream for each upstream string.
            signedjwt = "$unsignedJwt.${CryptoUtils.encodeBase64Url(signedjwtByte)}"
            AsdkLog.d("Actual jwt length %s", signedjwt.length)
            collector.emit(signedjwt)
        }
    }
}
