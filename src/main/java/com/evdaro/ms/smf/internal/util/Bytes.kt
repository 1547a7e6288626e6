package com.evdaro.ms.smf.internal.util

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Upper-case hex of the bytes; null gives "".
 */
fun ByteArray?.bytesToHexString(): String {
    this ?: return ""
    val sb = StringBuilder(size * 2)
    for (b in this) sb.append(String.format("%02X", b.toInt() and 0xFF))
    return sb.toString()
}

@JvmName("toHexString")
fun bytesToHexString(bytes: ByteArray?): String = bytes.bytesToHexString()

/**
 * The bytes of a hex string; an odd trailing digit is dropped.
 */
fun hexStringToByteArray(hex: String?): ByteArray {
    hex ?: return ByteArray(0)
    val out = ByteArray(hex.length / 2)
    for (i in out.indices) {
        out[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
    }
    return out
}

fun sha1(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(data)

fun hmac(algorithm: String, key: ByteArray, data: ByteArray): ByteArray {
    val mac = Mac.getInstance(algorithm)
    mac.init(SecretKeySpec(key, algorithm))
    return mac.doFinal(data)
}

/**
 * The G function of FIPS 186-2 (change notice 1) used by the EAP-AKA key derivation (RFC 4187):
 * the SHA-1 compression of the input zero-padded to one 512-bit block, with no length padding.
 *
 * @return the 20-byte result, or null for an input longer than one block
 */
fun G(input: ByteArray?): ByteArray? {
    if (input == null || input.size > 64) return null
    val block = input.copyOf(64)
    val w = IntArray(80)
    for (t in 0 until 16) {
        w[t] = ((block[t * 4].toInt() and 0xFF) shl 24) or ((block[t * 4 + 1].toInt() and 0xFF) shl 16) or
            ((block[t * 4 + 2].toInt() and 0xFF) shl 8) or (block[t * 4 + 3].toInt() and 0xFF)
    }
    for (t in 16 until 80) w[t] = Integer.rotateLeft(w[t - 3] xor w[t - 8] xor w[t - 14] xor w[t - 16], 1)
    val h = intArrayOf(0x67452301, 0xEFCDAB89.toInt(), 0x98BADCFE.toInt(), 0x10325476, 0xC3D2E1F0.toInt())
    var a = h[0]; var b = h[1]; var c = h[2]; var d = h[3]; var e = h[4]
    for (t in 0 until 80) {
        val f = when {
            t < 20 -> ((b and c) or (b.inv() and d)) + 0x5A827999
            t < 40 -> (b xor c xor d) + 0x6ED9EBA1
            t < 60 -> ((b and c) or (b and d) or (c and d)) + 0x8F1BBCDC.toInt()
            else -> (b xor c xor d) + 0xCA62C1D6.toInt()
        }
        val temp = Integer.rotateLeft(a, 5) + f + e + w[t]
        e = d; d = c; c = Integer.rotateLeft(b, 30); b = a; a = temp
    }
    h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e
    val out = ByteArray(20)
    for (i in 0 until 5) for (j in 0 until 4) out[i * 4 + j] = (h[i] ushr (24 - j * 8)).toByte()
    return out
}
