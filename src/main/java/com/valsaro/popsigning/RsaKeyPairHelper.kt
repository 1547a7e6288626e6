/*
 * Supplies this device's 2048-bit RSA key pair, storing the encoded keys in encrypted preferences
 * under RSA_PUBK and RSA_PRK. The two getters read those entries first. If an entry is absent,
 * they try to move a key from a SecureStorage under PUBK or PRK into the preferences. If that
 * yields nothing, or the stored bytes fail to decode, a new pair is generated. Generating a pair
 * always rewrites both preference entries, so it replaces whichever public key was stored or
 * migrated before.
 */
package com.valsaro.popsigning

import android.content.Context

import androidx.annotation.Keep

import com.valsaro.asdkcommons.ASDKEncryptedSharedPreferences
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider

import asdk.core.storage.SecureStorage

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

@Keep
object RsaKeyPairHelper : ASDKKeyPairHelper() {

    private const val RSA_ALGORITHM = "RSA"

    private const val RSA_KEY_SIZE = 2048

    /**
     * These names are for the encrypted preferences only; migration reads different names, PUBK
     * and PRK, from SecureStorage.
     */
    private const val RSA_KEY_PAIR_PUBLIC_KEY = "RSA_PUBK"
    private const val RSA_KEY_PAIR_PRIVATE_KEY = "RSA_PRK"

    private var rsaKeyPairHelper: RsaKeyPairHelper? = null

    private var secureStorage: SecureStorage? = null

    /**
     * Each call makes a new random pair and overwrites both entries. The getters use it as their
     * fallback.
     */
    fun generateAndStoreNewDeviceKeys(): KeyPair {

        val encryptedSharedPreferences = getEncryptedSharedPreference()

        val keyPairGenerator: KeyPairGenerator =
            KeyPairGenerator.getInstance(RSA_ALGORITHM)
        keyPairGenerator.initialize(RSA_KEY_SIZE)

        val keyPair = keyPairGenerator.genKeyPair()

        val publicKey = keyPair.public.encoded
        encryptedSharedPreferences.write(RSA_KEY_PAIR_PUBLIC_KEY, publicKey)

        val privateKey = keyPair.private.encoded
        encryptedSharedPreferences.write(RSA_KEY_PAIR_PRIVATE_KEY, privateKey)

        return keyPair

    }

    /**
     * Takes the same steps as generateAndStoreNewDeviceKeys, so calling it also discards the pair
     * stored before.
     */
    fun generateNewDeviceKeys(): KeyPair {

        val encryptedSharedPreferences = getEncryptedSharedPreference()

        val keyPairGen = KeyPairGenerator.getInstance(RSA_ALGORITHM)
        keyPairGen.initialize(RSA_KEY_SIZE)
        val pair = keyPairGen.genKeyPair()
        val pubKey = pair.public
        val privKey = pair.private

        // These keys go to the encrypted preferences that the getters read first.
        encryptedSharedPreferences.write(RSA_KEY_PAIR_PUBLIC_KEY, pubKey.encoded)
        encryptedSharedPreferences.write(RSA_KEY_PAIR_PRIVATE_KEY, privKey.encoded)

        return pair
    }

    /**
     * Expects PKCS#8 bytes, the form that PrivateKey.encoded produces in the generators; other
     * bytes throw, and the getters catch that.
     */
    private fun decodePrK(prk: ByteArray): PrivateKey {
        val keySpec = PKCS8EncodedKeySpec(prk)
        val kf = KeyFactory.getInstance(RSA_ALGORITHM)
        return kf.generatePrivate(keySpec)
    }

    /**
     * Expects X.509 SubjectPublicKeyInfo bytes, the form that PublicKey.encoded produces.
     */
    fun decodePubK(pubk: ByteArray): PublicKey {
        val keySpec = X509EncodedKeySpec(pubk)
        val kf = KeyFactory.getInstance(RSA_ALGORITHM)
        return kf.generatePublic(keySpec)
    }

    /**
     * For example, if RSA_PRK holds corrupt bytes, decoding throws and a fresh pair replaces both
     * stored keys. If RSA_PRK is absent, migration from PRK is tried before generating.
     */
    @Synchronized
    fun getDevicePrivateKey(): PrivateKey {

        val encryptedSharedPreferences = getEncryptedSharedPreference()
        val bytes = encryptedSharedPreferences.read(RSA_KEY_PAIR_PRIVATE_KEY)
        return if (bytes != null) {
            try {
                decodePrK(bytes)
            } catch (e: Exception) {
                generateAndStoreNewDeviceKeys().private
            }
        } else {
            // The context is force-unwrapped here, before the migration's try block, so a missing
            // context throws from this getter.
            getAndMigrateDevicePrivateKey(encryptedSharedPreferences, AsdkContextProvider.getContext()!!)
                ?: generateAndStoreNewDeviceKeys().private
        }

    }

    @Synchronized
    fun getDevicePublicKey(): PublicKey {

        val encryptedSharedPreferences = getEncryptedSharedPreference()
        val bytes = encryptedSharedPreferences.read(RSA_KEY_PAIR_PUBLIC_KEY)
        return if (bytes != null) {
            try {
                decodePubK(bytes)
            } catch (e: Exception) {
                generateAndStoreNewDeviceKeys().public
            }
        } else {
            getAndMigrateDevicePublicKey(encryptedSharedPreferences, AsdkContextProvider.getContext())
                ?: generateAndStoreNewDeviceKeys().public
        }

    }

    /**
     * Built on the first call and then reused; later calls ignore their context argument.
     */
    @Synchronized
    fun getSecureStorage(context: Context): SecureStorage {

        if (secureStorage == null) {
            secureStorage = SecureStorage("sdk_rsakeykpair", context)
        }
        return secureStorage!!
    }

    // A missing context fails inside the try and ends as a null result
    private fun getAndMigrateDevicePublicKey(
        encryptedSharedPreferences: ASDKEncryptedSharedPreferences, applicationContext: Context?
    ): PublicKey? {
        return try {
            val secureStorage = getSecureStorage(applicationContext!!)
            // The bytes are written to preferences before the PUBK entry is removed. If decoding
            // then fails, the catch removes PUBK and returns null, and the caller's fresh pair
            // overwrites the entry just written.
            if (secureStorage.containsKey("PUBK")) {
                val pubKeyBytes = secureStorage.read("PUBK")!!
                encryptedSharedPreferences.write(RSA_KEY_PAIR_PUBLIC_KEY, pubKeyBytes)
                secureStorage.remove("PUBK")
                decodePubK(pubKeyBytes)
            } else {
                null
            }

        } catch (e: Exception) {
            try {
                getSecureStorage(applicationContext!!).remove("PUBK")
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            null
        }
    }

    /**
     * Mirrors the public-key migration for PRK, but takes a non-null context.
     */
    private fun getAndMigrateDevicePrivateKey(
        encryptedSharedPreferences: ASDKEncryptedSharedPreferences, applicationContext: Context
    ): PrivateKey? {
        return try {
            val secureStorage = getSecureStorage(applicationContext)
            if (secureStorage.containsKey("PRK")) {
                val pubKeyBytes = secureStorage.read("PRK")!!
                encryptedSharedPreferences.write(RSA_KEY_PAIR_PRIVATE_KEY, pubKeyBytes)
                secureStorage.remove("PRK")
                decodePrK(pubKeyBytes)
            } else {
                null
            }
        } catch (e: Exception) {
            try {
                getSecureStorage(applicationContext).remove("PRK")
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            null
        }
    }

    /**
     * Only detaches the listener; the cached SecureStorage stays, and getSecureStorage keeps
     * returning it.
     */
    fun release() {
        secureStorage?.dataEncryptionListener = null
        rsaKeyPairHelper = null
    }

}
