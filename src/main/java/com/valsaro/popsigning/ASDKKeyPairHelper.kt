package com.valsaro.popsigning

import com.valsaro.asdkcommons.ASDKEncryptedSharedPreferences

/**
 * Base of the key-pair helpers: one encrypted preferences file, opened on first use and shared by
 * every helper that stores its device keys there.
 */
abstract class ASDKKeyPairHelper {

    fun getEncryptedSharedPreference(): ASDKEncryptedSharedPreferences = encryptedPreferences

    open fun clearDHKeyPair() {
    }

    private companion object {
        val encryptedPreferences: ASDKEncryptedSharedPreferences by lazy {
            ASDKEncryptedSharedPreferences("com.valsaro.popsigning_KEYS")
        }
    }
}
