/*
 * Signs each JSON payload string from an upstream flow as an RS256 token and emits
 * header.payload.signature, with each part base64url-encoded. Its header has only typ and alg. The
 * key is the given private key or, when null, the device private key. Work starts only when the
 * flow returned by toFlow is collected.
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

class JwtSignFlow(private val upstream: Flow<String>, private val privateKey: PrivateKey?, private val signer : PopTokenSigner) {

    /**
     * A fresh JwtSignCollector is built on every collection, and it pushes results straight into
     * this flow's collector.
     */
    fun toFlow(): Flow<String> = flow {
        upstream.collect(JwtSignCollector(this,privateKey,signer))
    }

    class JwtSignCollector(private val collector: FlowCollector<String>, private val privateKey: PrivateKey?, private val signer: PopTokenSigner) : FlowCollector<String> {

        override suspend fun emit(value: String) {
            val jwtPayload = value

            // Unlike JwtBase64SignFlow, this header has no hash field, and its exact whitespace is
            // part of what gets signed.
            val header: String = CryptoUtils.encodeBase64Url(("{ \"typ\": \"JWT\",\n"
                    + "\"alg\": \"RS256\" }").toByteArray(Charsets.UTF_8))

            val payload= CryptoUtils.encodeBase64Url(jwtPayload.toByteArray(Charsets.UTF_8))

            val unsignedJwt: String = "$header.$payload"
            AsdkLog.d("Unsigned jwt value %s", unsignedJwt)
            val signedjwtByte: ByteArray
            var signedjwt = ""

            // The device-key branch also checks the signature with signer.verify, but that result
            // only reaches the log and never blocks the emit.
            signedjwtByte =
            if (privateKey == null) // no key given: sign with the device key and verify the result
            {
                val signature: ByteArray = signer.sign(unsignedJwt, RsaKeyPairHelper.getDevicePrivateKey())
                AsdkLog.d("Jwt signature length %s", signature.size)
                val verified: Boolean = signer.verify(unsignedJwt, signature)
                AsdkLog.d("getJwt: verified = %s", verified)
                signature
            } else {
                val signature: ByteArray = signer.sign(unsignedJwt, privateKey)
                AsdkLog.d("Jwt signature length %s", signature.size)
                signature
            }

            // The signature bytes become the third dot-separated part, giving one emitted token
            // per upstream value.
            signedjwt = "$unsignedJwt.${CryptoUtils.encodeBase64Url(signedjwtByte)}"
            AsdkLog.d("Actual jwt length %s", signedjwt.length)
            collector.emit(signedjwt)
        }
    }
}
