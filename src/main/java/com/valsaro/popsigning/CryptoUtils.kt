package com.valsaro.popsigning

import android.util.Base64
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.interfaces.DHPublicKey
import javax.crypto.spec.DHParameterSpec

/**
 * Key handling for the DH key exchange and the PoP/JWT signatures: the DH group both sides use,
 * key generation, parsing and PEM/Base64 encodings.
 */
object CryptoUtils {

    /** The 2048-bit MODP group of RFC 3526 (group 14); the server derives its key in the same group. */
    @JvmStatic
    val dhPrime: BigInteger = BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
            "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
            "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F" +
            "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
            "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510" +
            "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16
    )

    @JvmStatic
    val dhGenerator: BigInteger = BigInteger.valueOf(2)

    private fun dhKeyPair(random: SecureRandom): KeyPair {
        val generator = KeyPairGenerator.getInstance("DH")
        generator.initialize(DHParameterSpec(dhPrime, dhGenerator), random)
        return generator.generateKeyPair()
    }

    @JvmStatic
    fun generateDefaultKeyPair(): KeyPair = dhKeyPair(SecureRandom())

    /** A DH pair drawn from a strong generator with the shared secret mixed into its seed. */
    @JvmStatic
    fun generateCustomKeyPair(sharedSecret: String): KeyPair {
        val random = SecureRandom()
        random.setSeed(sharedSecret.toByteArray(Charsets.UTF_8))
        return dhKeyPair(random)
    }

    @JvmStatic
    fun parsePublicKey(bytes: ByteArray?): PublicKey =
        KeyFactory.getInstance("DH").generatePublic(X509EncodedKeySpec(bytes))

    @JvmStatic
    fun parsePrivateKey(bytes: ByteArray?): PrivateKey =
        KeyFactory.getInstance("DH").generatePrivate(PKCS8EncodedKeySpec(bytes))

    /** The server's DH public key, Base64 of its X.509 encoding. */
    @JvmStatic
    fun decodeServerPublicKey(keyString: String): DHPublicKey =
        parsePublicKey(Base64.decode(keyString, Base64.NO_WRAP)) as DHPublicKey

    /**
     * The key in the form the DAT SDK stores with each token (the PEM sent as Pop_Signing_Key), so
     * the key-change check compares like with like.
     */
    @JvmStatic
    fun encodePublicKey(key: PublicKey): String = publicKeyToPem(key)

    @JvmStatic
    fun publicKeyToPem(key: PublicKey): String =
        "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(key.encoded, Base64.DEFAULT) + "-----END PUBLIC KEY-----"

    @JvmStatic
    fun encodeBase64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** The leading bits/8 bytes of the secret. */
    fun truncateToBytes(secret: ByteArray, bits: Int): ByteArray = secret.copyOf(bits / 8)

    @JvmStatic
    fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /** Config values hidden from readers: no plain text is handed back, so callers take their failure path. */
    @JvmStatic
    fun decrypt(value: String?, key: String?): String? = null
}
