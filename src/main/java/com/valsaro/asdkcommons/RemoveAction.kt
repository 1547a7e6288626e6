/*
 * Wraps removing one key from the given preferences as a no-argument function.
 */
package com.valsaro.asdkcommons

class RemoveAction(
    private val preferences: ASDKEncryptedSharedPreferences,
    private val key: String
) : () -> Unit {

    override fun invoke() {
        removeKey()
    }

    private fun removeKey() {
        preferences.remove(key)
    }
}
