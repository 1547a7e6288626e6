package com.valsaro.popsigning

import android.util.Base64

import androidx.annotation.Keep

import java.math.BigInteger
import java.security.MessageDigest

object ShieldSignature {

    /**
     * Get hash value of provided input data. Available hash algorithm can be
     * found in [HashAlgorithm]
     *
     * @param algorithm hash algorithm to calculate hash
     * @param data      data to be hashed
     *
     * @return hash value
     */
    @Keep
    @JvmStatic
    fun getHash(algorithm: HashAlgorithm, data: String): String {
        // Pads to digestSize/4 hex digits; for SHA-256, 256/4 gives 64, so hashes with leading
        // zero bytes keep full length.
        val blockSize = algorithm.digestSize / 4
        val digest = MessageDigest.getInstance(algorithm.algorithmName)
        val hash = digest.digest(data.toByteArray(charset("UTF-8")))
        val bigInt = BigInteger(1, hash)
        return String.format("%0" + blockSize + "x", bigInt)
    }

    /**
     * Get hash base 64 value of provided input data. Available hash algorithm can be
     * found in [HashAlgorithm]
     *
     * @param algorithm hash algorithm to calculate hash
     * @param data      data to be hashed
     *
     * @return hash base 64 value
     */
    @Keep
    @JvmStatic
    fun getHashWithBase64(algorithm: HashAlgorithm, data: String): String {
        val digest = MessageDigest.getInstance(algorithm.algorithmName)
        val encodedhash =
            Base64.encode(
                digest.digest(data.toByteArray(charset("UTF-8"))),
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            )
        // URL_SAFE output without line breaks or '=' padding, so every digest size is kept whole.
        return String(encodedhash, charset("UTF-8"))
    }

    /**
     * Hash algorithm
     *
     */
    @Keep
    enum class HashAlgorithm private constructor(val algorithmName: String, val digestSize: Int) {
        /**
         * Each digestSize is in bits: 256/8*5 is 160 for SHA-1, and 256/8*12 is 384 for SHA-384.
         */
        SHA1("SHA-1", 256 / 8 * 5),
        SHA256("SHA-256", 256),
        SHA384("SHA-384", 256 / 8 * 12),
        SHA512("SHA-512", 256 * 2)
    }
}
