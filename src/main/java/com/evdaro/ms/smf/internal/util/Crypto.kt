package com.evdaro.ms.smf.internal.util

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

private const val KEY_PREFS = "smf_key_store"
private const val KEY_NAME = "smf_value_key"

/**
 * The AES key for values the SDK stores; made once per install and kept in private storage.
 */
@Synchronized
private fun valueKey(context: Context): SecretKeySpec {
    val prefs = context.applicationContext.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
    val stored = prefs.getString(KEY_NAME, null)
    val key = if (stored != null) Base64.decode(stored, Base64.NO_WRAP) else ByteArray(32).also {
        SecureRandom().nextBytes(it)
        prefs.edit().putString(KEY_NAME, Base64.encodeToString(it, Base64.NO_WRAP)).apply()
    }
    return SecretKeySpec(key, "AES")
}

/**
 * Encrypts a value for storage (AES-GCM, IV first, Base64). Null or empty gives "".
 */
fun encrypt(context: Context, value: String?): String {
    if (value.isNullOrEmpty()) return ""
    val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, valueKey(context), GCMParameterSpec(128, iv))
    return Base64.encodeToString(iv + cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
}

/**
 * Decrypts a value written by [encrypt]; null, empty, or a value that does not decrypt gives "".
 */
fun decrypt(context: Context, value: String?): String {
    if (value.isNullOrEmpty()) return ""
    return try {
        val data = Base64.decode(value, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, valueKey(context), GCMParameterSpec(128, data, 0, 12))
        String(cipher.doFinal(data, 12, data.size - 12))
    } catch (e: Exception) {
        logException("SMF_Crypto", e, "decrypt(): value could not be read")
        ""
    }
}
