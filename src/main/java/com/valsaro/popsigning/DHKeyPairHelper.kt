package com.valsaro.popsigning

import android.util.Base64
import androidx.annotation.Keep
import com.valsaro.asdkcommons.ASDKEncryptedSharedPreferences
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import exception.factory.ExceptionFactory
import asdk.core.storage.SecureStorage
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import javax.crypto.interfaces.DHPublicKey
import javax.crypto.spec.DHPublicKeySpec

@Keep
object DHKeyPairHelper : ASDKKeyPairHelper() {

    /**
     * [KEY_ENCODING_NODE_JS_COMPATIBLE] -> Base64 encoded value of y.
     * The y value is converted to hex (padded to an even length), the hex is turned
     * into bytes and those bytes are Base64 encoded.
     */
    const val KEY_ENCODING_NODE_JS_COMPATIBLE = "NODE_JS_COMPATIBLE"
    const val KEY_ENCODING_HEX = "HEX"
    const val KEY_ENCODING_BASE64 = "BASE64"

    const val ALGORITHM_AES_256_CBC = "aes-256-cbc"
    const val ALGORITHM_AES_192_CBC = "aes-192-cbc"
    const val ALGORITHM_AES_128_CBC = "aes-128-cbc"

    private const val STORAGE_PUBLIC_KEY = "PUBK"
    private const val STORAGE_PRIVATE_KEY = "PRK"
    private const val BAD_KEY_DECODED = "Bad key decoded"
    private const val BAD_DH_KEYPAIR = "Bad generation of DiffieHellman keypair"

    private var secureStorage: SecureStorage? = null
    private var secureStorageAlias: SecureStorage? = null

    private const val DH_KEY_PAIR_PUBLIC_KEY = "DH_PUBK"
    private const val DH_KEY_PAIR_PRIVATE_KEY = "DH_PRK"

    @Throws(ASDKException::class)
    private fun getKeyPairFromSecureStorage(): KeyPair? {
        val storage = getSecureStorage()
        // Check if "custom" keys already exist at secure storage
        storage.ensureInitialized()
        val DEFAULT_KEY_ALIAS = "com.valsaro.tmoid.sdk.impl.inbound.dat.utils.SecureStorage_KEY_ALIAS"
        if (storage.containsKey(DEFAULT_KEY_ALIAS + STORAGE_PUBLIC_KEY)) {
            storage.ensureInitialized()
            if (storage.containsKey(DEFAULT_KEY_ALIAS + STORAGE_PRIVATE_KEY)) {
                storage.ensureInitialized()
                return getExistingKeyPair(storage, DEFAULT_KEY_ALIAS)
            }
        }
        // Both keys must be present. A lone public or private key counts as absent.
        return if (storage.containsKey(STORAGE_PUBLIC_KEY) && storage.containsKey(STORAGE_PRIVATE_KEY)) { // Check if default keys exist at secure storage
            getExistingKeyPair(storage)
        } else {
            null
        }
    }

    /**
     * Clear the key pair from EncryptedSharedPreferences
     * */
    @Throws(ASDKException::class)
    override fun clearDHKeyPair() {
        // Only the encrypted preferences are cleared. Pairs held in secure storage remain.
        val encryptedSharedPreferences = getEncryptedSharedPreference()
        encryptedSharedPreferences.remove(
            DH_KEY_PAIR_PUBLIC_KEY,
            DH_KEY_PAIR_PRIVATE_KEY
        )
    }

    /**
     * Writes the public key first, then the private key. If the second write fails, only the
     * public key remains. getKeyPairFromEncryptedSP treats that state as missing because it needs
     * both keys.
     */
    @Throws(ASDKException::class)
    private fun generateAndStoreNewDeviceKeys(encryptedSharedPreferences: ASDKEncryptedSharedPreferences): KeyPair {
        try {
            val keyPair = CryptoUtils.generateDefaultKeyPair()
            AsdkLog.v("PubK:" + CryptoUtils.publicKeyToPem(keyPair.public))
            AsdkLog.v("saving default keys to EncryptedSharedPreference...")
            encryptedSharedPreferences.write(
                DH_KEY_PAIR_PUBLIC_KEY,
                keyPair.public.encoded
            )
            encryptedSharedPreferences.write(
                DH_KEY_PAIR_PRIVATE_KEY,
                keyPair.private.encoded
            )
            return keyPair
        } catch (e: NoSuchAlgorithmException) {
            throw ExceptionFactory.getInstance().createSdkException(e, BAD_DH_KEYPAIR)
        } catch (e: InvalidAlgorithmParameterException) {
            throw ExceptionFactory.getInstance().createSdkException(e, BAD_DH_KEYPAIR)
        }
    }

    /**
     * Copies a pair from secure storage into the encrypted preferences, then clears secure storage
     * so it is not migrated again. Any failure, including a failed write, also clears secure
     * storage and returns null. The caller then generates a new pair.
     */
    private fun getAndMigrateKeyPair(encryptedSharedPreferences: ASDKEncryptedSharedPreferences): KeyPair? {
        try {
            val keyPair = getKeyPairFromSecureStorage()
            if (keyPair != null) {
                encryptedSharedPreferences.write(
                    DH_KEY_PAIR_PUBLIC_KEY,
                    keyPair.public.encoded
                )
                encryptedSharedPreferences.write(
                    DH_KEY_PAIR_PRIVATE_KEY,
                    keyPair.private.encoded
                )
                // The clear runs only after both writes succeed, so the pair is not removed before
                // it has been copied.
                clearAllKeyPair()
                return keyPair
            }
        } catch (e: Exception) {
            // A failure of the cleanup is only printed, so the caller still gets null rather than
            // an exception.
            try {
                clearAllKeyPair()
            } catch (ex: ASDKException) {
                ex.printStackTrace()
            }
        }
        return null
    }


    /**
     * Gets existing custom keyPair from secure storage, if not available generates new one
     *
     * @return [KeyPair]
     */
    @Keep
    @Throws(ASDKException::class)
    fun getKeyPair(alias: String): KeyPair {
        // Both alias-prefixed keys must exist. Otherwise a new pair is generated, and it
        // overwrites any lone half already stored.
        val storage = getSecureStorage(alias)
        return if (storage.containsKey(alias + STORAGE_PUBLIC_KEY) && storage.containsKey(
                alias + STORAGE_PRIVATE_KEY
            )
        ) { // Check if "custom" keys already exist at secure storage
            getExistingKeyPair(storage, alias)
        } else {
            generateNewDeviceKeys(
                storage,
                alias
            ) // generate and save new "custom" keys in secure storage
        }
    }

    /**
     * gets Custom secure storage
     * @return [SecureStorage]
     */
    @Synchronized
    @Throws(ASDKException::class)
    private fun getSecureStorage(alias: String): SecureStorage {
        val context = AsdkContextProvider.getContext()
        val storage = secureStorageAlias
        if (storage == null) {
            secureStorageAlias = SecureStorage("sdk_dhkeypair", context, alias) // new storage
        } else if (storage.context == null) { // make sure context is attached
            storage.context = context
        }
        // This is non-null here because the branch above assigns it when it was null.
        return secureStorageAlias!!
    }

    /**
     * migration of old default keys into new "custom" location
     */
    @Throws(ASDKException::class)
    fun migrateDefaultKeys(storage: SecureStorage) {
        if (storage.containsKey(STORAGE_PUBLIC_KEY) && storage.containsKey(STORAGE_PRIVATE_KEY)) {
            // move keys with "default" prefix
            storage.ensureInitialized()
            storage.write(
                "com.valsaro.tmoid.sdk.impl.inbound.dat.utils.SecureStorage_KEY_ALIAS" + STORAGE_PUBLIC_KEY,
                storage.read(STORAGE_PUBLIC_KEY)
            )
            storage.remove(STORAGE_PUBLIC_KEY)
            storage.ensureInitialized()
            storage.write(
                "com.valsaro.tmoid.sdk.impl.inbound.dat.utils.SecureStorage_KEY_ALIAS" + STORAGE_PRIVATE_KEY,
                storage.read(STORAGE_PRIVATE_KEY)
            )
            storage.remove(STORAGE_PRIVATE_KEY)
        }
    }

    /**
     * Writes the pair under the given alias in secure storage. It does not touch the encrypted
     * preferences.
     */
    @Throws(ASDKException::class)
    private fun generateNewDeviceKeys(storage: SecureStorage, alias: String): KeyPair {
        try {
            val keyPair = CryptoUtils.generateDefaultKeyPair()
            AsdkLog.v(alias + " PUBK:" + CryptoUtils.publicKeyToPem(keyPair.public))
            AsdkLog.v("saving custom keys to secure storage...")
            storage.write(
                STORAGE_PUBLIC_KEY,
                keyPair.public.encoded,
                alias
            )
            storage.write(
                STORAGE_PRIVATE_KEY,
                keyPair.private.encoded,
                alias
            )
            return keyPair
        } catch (e: NoSuchAlgorithmException) {
            throw ExceptionFactory.getInstance().createSdkException(e, BAD_DH_KEYPAIR)
        } catch (e: InvalidAlgorithmParameterException) {
            throw ExceptionFactory.getInstance().createSdkException(e, BAD_DH_KEYPAIR)
        }
    }

    /**
     * gets existing custom key pair (public key and private key) from secure storage
     *
     * @return [KeyPair]
     */
    @Throws(ASDKException::class)
    private fun getExistingKeyPair(storage: SecureStorage, alias: String): KeyPair {
        AsdkLog.v("reading existing custom keys from secure storage...")
        val bytesPrivKey = storage.read(STORAGE_PRIVATE_KEY, alias)
        val bytesPubKey = storage.read(STORAGE_PUBLIC_KEY, alias)
        try {
            val privateKey = CryptoUtils.parsePrivateKey(bytesPrivKey)
            val publicKey = CryptoUtils.parsePublicKey(bytesPubKey)
            AsdkLog.v(alias + " PubK:\n" + CryptoUtils.publicKeyToPem(publicKey))
            return KeyPair(publicKey, privateKey)
        } catch (e: NoSuchAlgorithmException) {
            throw ExceptionFactory.getInstance().createSdkException(e, BAD_KEY_DECODED)
        } catch (e: InvalidKeySpecException) {
            throw ExceptionFactory.getInstance().createSdkException(e, BAD_KEY_DECODED)
        }
    }

    /**
     * gets key pair (public key and private key) from privateBytes and publicBytes
     *
     * @return [KeyPair]
     */
    @Throws(ASDKException::class)
    private fun getKeyPair(privateBytes: ByteArray, publicBytes: ByteArray): KeyPair {
        try {
            val privateKey = CryptoUtils.parsePrivateKey(privateBytes)
            val publicKey = CryptoUtils.parsePublicKey(publicBytes)
            AsdkLog.v("DH_PUBK:" + CryptoUtils.publicKeyToPem(publicKey))
            return KeyPair(publicKey, privateKey)
        } catch (e: NoSuchAlgorithmException) {
            throw ExceptionFactory.getInstance().createSdkException(e, BAD_KEY_DECODED)
        } catch (e: InvalidKeySpecException) {
            throw ExceptionFactory.getInstance().createSdkException(e, BAD_KEY_DECODED)
        }
    }

    @Synchronized
    @Throws(ASDKException::class)
    private fun getSecureStorage(): SecureStorage {
        val context = AsdkContextProvider.getContext()
        val storage = secureStorage
        if (storage == null) {
            secureStorage = SecureStorage(
                "sdk_dhkeypair",
                context
            ) // new storage
        } else if (storage.context == null) { // make sure context is attached
            storage.context = context
        }
        return secureStorage!!
    }

    /**
     * gets existing key pair (public key and private key) from secure storage
     *
     * @return [KeyPair]
     */
    @Throws(ASDKException::class)
    private fun getExistingKeyPair(storage: SecureStorage): KeyPair {
        AsdkLog.v("reading existing keys from secure storage...")
        val bytesPrivKey = storage.read(STORAGE_PRIVATE_KEY)
        val bytesPubKey = storage.read(STORAGE_PUBLIC_KEY)
        try {
            val privateKey = CryptoUtils.parsePrivateKey(bytesPrivKey)
            val publicKey = CryptoUtils.parsePublicKey(bytesPubKey)
            AsdkLog.v("PUBK:" + CryptoUtils.publicKeyToPem(publicKey))
            return KeyPair(publicKey, privateKey)
        } catch (e: NoSuchAlgorithmException) {
            throw ExceptionFactory.getInstance().createSdkException(e, BAD_KEY_DECODED)
        } catch (e: InvalidKeySpecException) {
            throw ExceptionFactory.getInstance().createSdkException(e, BAD_KEY_DECODED)
        }
    }

    /**
     * Clear the key pair from SecureStorage
     * */
    @Throws(ASDKException::class)
    fun clearAllKeyPair() {
        val storage = getSecureStorage()
        storage.ensureInitialized()
        val DEFAULT_KEY_ALIAS = "com.valsaro.tmoid.sdk.impl.inbound.dat.utils.SecureStorage_KEY_ALIAS"
        storage.remove(DEFAULT_KEY_ALIAS + STORAGE_PRIVATE_KEY)
        storage.ensureInitialized()
        storage.remove(DEFAULT_KEY_ALIAS + STORAGE_PUBLIC_KEY)
        storage.remove(STORAGE_PRIVATE_KEY)
        storage.remove(STORAGE_PUBLIC_KEY)
    }


    /**
     * Return the public key stored in the encrypted shared preferences, encoded as described by [keyEncoding].
     * See [KEY_ENCODING_NODE_JS_COMPATIBLE]
     * @return encoded Y value of this key pair's public key for keyExchange API call
     */
    @Throws(ASDKException::class)
    fun encodeDHPublicKey(keyEncoding: String): String {
        // Always reads, or first creates, the pair in the encrypted preferences, never the secure
        // storage pair.
        val keyPair = getKeyPairFromEncryptedSP()
        try {
            return encodeDHPublicKey(keyPair.public as DHPublicKey, keyEncoding)
        } catch (e: ClassCastException) {
            throw ExceptionFactory.getInstance().createSystemException(
                ExceptionCode.UN_SUPPORTED_OPERATION, "Public Key is not of type Diffie-Hellman"
            )
        }
    }

    fun wipeSecureStorage() {}

    fun dumpSecureStorage() {}

    /**
     * Return the public key Encoded as described by [keyEncoding]
     * @param key DH Public Key
     * @return encoded Y value of given key
     */
    @Throws(ASDKException::class)
    private fun encodeDHPublicKey(key: DHPublicKey, keyEncoding: String): String {
        return when (keyEncoding) {
            // BigInteger.toByteArray is two's complement, so it adds a leading zero byte whenever
            // the top bit of y is set. The output can therefore be one byte longer than the
            // NODE_JS_COMPATIBLE form of the same y.
            KEY_ENCODING_BASE64 -> Base64.encodeToString(key.y.toByteArray(), Base64.NO_WRAP)
            KEY_ENCODING_NODE_JS_COMPATIBLE -> {
                val hexYValue = yHexValue(key)
                val len = hexYValue.length
                val value = ByteArray(len / 2)
                var i = 0
                while (i < len) {
                    // Each pair of hex characters becomes one byte, high digit first. This assumes
                    // an even length, which yHexValue guarantees by padding. Example: "0abc" gives
                    // the bytes 0x0a and 0xbc.
                    value[i / 2] =
                        ((Character.digit(hexYValue[i], 16) shl 4) + Character.digit(hexYValue[i + 1],
                            16)).toByte()
                    i += 2
                }
                Base64.encodeToString(value, Base64.NO_WRAP)
            }

            KEY_ENCODING_HEX -> yHexValue(key)

            else -> throw ExceptionFactory.getInstance().createSystemException(
                ExceptionCode.UN_SUPPORTED_OPERATION,
                "Invalid Key Encoding:" + keyEncoding + ", should be " + KEY_ENCODING_NODE_JS_COMPATIBLE + "|" + KEY_ENCODING_HEX + "|" + KEY_ENCODING_BASE64
            )
        }
    }

    private fun yHexValue(key: DHPublicKey): String {
        return key.y.toString(16)
            .let {
                // toString(16) drops leading zeros, so an odd length means the first byte is a
                // single digit. Example: y = 0xabc gives "abc", which becomes "0abc". Without the
                // pad, the byte loop in encodeDHPublicKey would read past the end of the string.
                return if (it.length % 2 != 0) {
                    // The first byte may consist of a single hexadecimal character
                    // (leading zero suppressed), so pad it to a whole byte
                    AsdkLog.d("got public key with the first byte < 16")
                    "0$it"
                } else {
                    it
                }
            }
    }

    /**
     * Key Size determined by the algorithm
     *
     * @param algo must be one of the following 'aes-256-cbc', 'aes-192-cbc', 'aes-128-cbc'
     * @return length of key in bits
     */
    @Throws(ASDKException::class)
    fun keyBitSizeByAlgo(algo: String): Int {
        // The match ignores case, so "AES-256-CBC" also gives 256. Any other name throws.
        return when {
            ALGORITHM_AES_256_CBC.equals(algo, ignoreCase = true) -> 256
            ALGORITHM_AES_192_CBC.equals(algo, ignoreCase = true) -> 192
            ALGORITHM_AES_128_CBC.equals(algo, ignoreCase = true) -> 128
            else -> throw ExceptionFactory.getInstance().createSystemException(
                ExceptionCode.UN_SUPPORTED_OPERATION, "Algorithm $algo not supported"
            )
        }
    }

    /**
     * @return the key pair currently stored in secure storage. If a key pair is not found, a new
     * key pair is generated and persisted
     */
    @Throws(ASDKException::class)
    fun getKeyPair(): KeyPair {
        // The lookup order is the same as in getKeyPairFromSecureStorage. The difference is that a
        // missing pair is generated here instead of returning null.
        val storage = getSecureStorage()
        // Check if "custom" keys already exist at secure storage
        storage.ensureInitialized()
        val DEFAULT_KEY_ALIAS = "com.valsaro.tmoid.sdk.impl.inbound.dat.utils.SecureStorage_KEY_ALIAS"
        if (storage.containsKey(DEFAULT_KEY_ALIAS + STORAGE_PUBLIC_KEY)) {
            storage.ensureInitialized()
            if (storage.containsKey(DEFAULT_KEY_ALIAS + STORAGE_PRIVATE_KEY)) {
                storage.ensureInitialized()
                return getExistingKeyPair(storage, DEFAULT_KEY_ALIAS) // get keys from "custom" storage
            }
        }
        return if (storage.containsKey(STORAGE_PUBLIC_KEY) && storage.containsKey(STORAGE_PRIVATE_KEY)) { // Check if default keys exist at secure storage
            getExistingKeyPair(storage)
        } else {
            // The pair is read back from storage rather than returned directly, so the caller gets
            // exactly what was persisted.
            generateNewDeviceKeys(storage) // generate and save new default keys in secure storage
            getExistingKeyPair(storage)
        }
    }

    /**
     * Synchronized so that concurrent callers do not each generate and store a different pair.
     */
    @Synchronized
    @Throws(ASDKException::class)
    fun getKeyPairFromEncryptedSP(): KeyPair {
        val encryptedSharedPreferences = getEncryptedSharedPreference()
        val bytesPrivKey = encryptedSharedPreferences.read(DH_KEY_PAIR_PRIVATE_KEY)
        val bytesPubKey = encryptedSharedPreferences.read(DH_KEY_PAIR_PUBLIC_KEY)
        if (bytesPrivKey != null && bytesPubKey != null) {
            // Bytes that are stored but cannot be parsed are replaced by a fresh pair. The old
            // pair is lost, so any peer that still holds the old public key will no longer match.
            return try {
                getKeyPair(bytesPrivKey, bytesPubKey)
            } catch (e: Exception) {
                generateAndStoreNewDeviceKeys(encryptedSharedPreferences)
            }
        }
        // The encrypted preferences are empty here. Secure storage is tried next, and a new pair
        // is generated only if neither store holds a pair.
        val data = getAndMigrateKeyPair(encryptedSharedPreferences)
        if (data != null) return data
        return generateAndStoreNewDeviceKeys(encryptedSharedPreferences)
    }

    /**
     * Generate new key pair and store it in the encrypted shared preferences
     *
     * @return [KeyPair]
     */
    @Synchronized
    @Throws(ASDKException::class)
    fun generateNewDeviceKeys(): KeyPair {
        return generateAndStoreNewDeviceKeys(getEncryptedSharedPreference()) // Persist with generated keys
    }

    /**
     * Generate new key pair and store it in secure storage under the given alias
     *
     * @return [KeyPair]
     */
    @Throws(ASDKException::class)
    fun generateNewDeviceKeys(alias: String): KeyPair {
        return generateNewDeviceKeys(getSecureStorage(alias), alias) // Persist with generated keys
    }

    /**
     * Generate new key pair and store it in secure storage under the given alias
     *
     * @param sharedSecret a shared secret between client and server required to generate the encryption keys
     * @return [KeyPair]
     */
    @Throws(ASDKException::class)
    fun generateNewDeviceKeys(alias: String, sharedSecret: String): KeyPair {
        return generateNewDeviceKeys(getSecureStorage(alias), alias,
            sharedSecret) // Persist with generated keys
    }

    /**
     * generate and stores keys in secure storage
     *
     * @return [KeyPair]
     */
    @Throws(ASDKException::class)
    private fun generateNewDeviceKeys(storage: SecureStorage): KeyPair {
        return try {
            val keyPair = CryptoUtils.generateDefaultKeyPair()
            AsdkLog.v("PubK:" + CryptoUtils.publicKeyToPem(keyPair.public))
            AsdkLog.v("saving default keys to secure storage...")
            storage.write(STORAGE_PUBLIC_KEY, keyPair.public.encoded)
            storage.write(STORAGE_PRIVATE_KEY, keyPair.private.encoded)
            keyPair
        } catch (e: NoSuchAlgorithmException) {
            throw ExceptionFactory.getInstance().createSdkException(e, BAD_DH_KEYPAIR)
        } catch (e: InvalidAlgorithmParameterException) {
            throw ExceptionFactory.getInstance().createSdkException(e, BAD_DH_KEYPAIR)
        }
    }

    /**
     * This is the same as the alias variant, except the pair comes from generateCustomKeyPair with
     * the shared secret.
     */
    @Throws(ASDKException::class)
    private fun generateNewDeviceKeys(storage: SecureStorage, alias: String, sharedSecret: String): KeyPair {
        try {
            val keyPair = CryptoUtils.generateCustomKeyPair(sharedSecret)
            AsdkLog.v(alias + " PUBK:" + CryptoUtils.publicKeyToPem(keyPair.public))
            AsdkLog.v("saving custom keys to secure storage...")
            storage.write(STORAGE_PUBLIC_KEY, keyPair.public.encoded, alias)
            storage.write(STORAGE_PRIVATE_KEY, keyPair.private.encoded, alias)
            return keyPair
        } catch (e: NoSuchAlgorithmException) {
            throw ExceptionFactory.getInstance().createSdkException(e, BAD_DH_KEYPAIR)
        } catch (e: InvalidAlgorithmParameterException) {
            throw ExceptionFactory.getInstance().createSdkException(e, BAD_DH_KEYPAIR)
        }
    }

    /**
     * [keyString] key received from the server. This should
     * correspond to Diffie-Hellman public key
     * [keyEncoding] must be one of [KEY_ENCODING_NODE_JS_COMPATIBLE],
     * [KEY_ENCODING_HEX], or [KEY_ENCODING_BASE64]
     */
    @Throws(ASDKException::class)
    fun decodeDHPublicKey(keyString: String, keyEncoding: String): DHPublicKey {
        return try {
            when (keyEncoding) {
                KEY_ENCODING_BASE64 -> CryptoUtils.decodeServerPublicKey(keyString)
                // The server key carries only y. The prime and generator come from CryptoUtils, so
                // both sides must use the same group.
                KEY_ENCODING_HEX -> KeyFactory.getInstance("DH")
                    .generatePublic(DHPublicKeySpec(BigInteger(keyString,
                        16), CryptoUtils.dhPrime, CryptoUtils.dhGenerator)) as DHPublicKey

                // This reverses the NODE_JS_COMPATIBLE encoding. The bytes are read as an unsigned
                // big-endian y, because going through hex keeps a high top bit from turning y
                // negative.
                KEY_ENCODING_NODE_JS_COMPATIBLE -> {
                    //base64 decode to bytes
                    val bytes = Base64.decode(keyString, Base64.NO_WRAP)
                    //Hex value of decoded bytes
                    val hexVal = bytes.let { CryptoUtils.bytesToHex(it) }
                    //and then resolve that hex value as its integer value
                    KeyFactory.getInstance("DH")
                        .generatePublic(DHPublicKeySpec(hexVal.let { BigInteger(it, 16) },
                            CryptoUtils.dhPrime, CryptoUtils.dhGenerator)) as DHPublicKey
                }

                else -> throw UnsupportedOperationException("Invalid Key Encoding:" + keyEncoding + ", should be " + KEY_ENCODING_NODE_JS_COMPATIBLE + "|" + KEY_ENCODING_HEX + "|" + KEY_ENCODING_BASE64)
            }
        } catch (e: NoSuchAlgorithmException) {
            AsdkLog.e("decodeDHPublicKey exception : %s", e.message)
            throw ExceptionFactory.getInstance().createSystemException(
                ExceptionCode.UN_SUPPORTED_OPERATION, e.message
            )
        } catch (e: InvalidKeySpecException) {
            // A y that KeyFactory rejects is reported as INVALID_ARGUMENTS. A missing DH provider
            // is reported as UN_SUPPORTED_OPERATION.
            AsdkLog.e("decodeDHPublicKey exception : %s", e.message)
            throw ExceptionFactory.getInstance()
                .createSystemException(ExceptionCode.INVALID_ARGUMENTS, e.message)
        }
    }

    /**
     * Drops the context references and the cached instances. The next getSecureStorage call
     * creates fresh instances, and stored data is kept.
     */
    fun destroy() {
        secureStorage?.let {
            it.context = null
            secureStorage = null
        }
        secureStorageAlias?.let {
            it.context = null
            secureStorageAlias = null
        }
    }
}
