/*
 * Signs and verifies strings with SHA256withRSA: sign uses the private key the caller passes,
 * while verify fetches the device public key from RsaKeyPairHelper on each call. A signature from
 * sign therefore verifies only when prk pairs with that device key.
 */
package pop2

import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.popsigning.CryptoUtils
import com.valsaro.popsigning.RsaKeyPairHelper
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.Signature
import java.security.SignatureException

class PopTokenSigner(
    var ehts: String,
    var edts: String,
    var popTokenTTL: Long
) {

    /**
     * @param text payload to sign
     * @return byte array of signature
     */
    @Throws(SignatureException::class, NoSuchAlgorithmException::class, InvalidKeyException::class)
    fun sign(text: String, prk: PrivateKey): ByteArray {
        // sign the payload
        AsdkLog.d(" sign: signing with private RSA key")
        return Signature.getInstance("SHA256withRSA").apply {
            initSign(prk)
            // Kotlin's toByteArray encodes as UTF-8 by default, and verify encodes the same way,
            // so identical text yields identical signed bytes.
            update(text.toByteArray())
        }.sign()
    }

    /**
     * @param jwt payload whose signature is checked
     * @return true or false based on signature verified
     */
    @Throws(SignatureException::class, NoSuchAlgorithmException::class, InvalidKeyException::class, Exception::class)
    fun verify(jwt: String, sigToVerify: ByteArray): Boolean {
        val signature = Signature.getInstance("SHA256withRSA")
        val pbk = RsaKeyPairHelper.getDevicePublicKey()
        AsdkLog.d(" verify: Public RSA signing key=\n " + CryptoUtils.publicKeyToPem(pbk))
        signature.initVerify(pbk)
        signature.update(jwt.toByteArray())
        // A well-formed but non-matching signature gives false, while improperly encoded signature
        // bytes make Signature throw SignatureException instead.
        return signature.verify(sigToVerify)
    }
}
