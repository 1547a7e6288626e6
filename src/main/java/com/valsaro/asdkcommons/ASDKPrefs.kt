/*
 * Stores typed values in a private SharedPreferences file named by the subclass's constructor
 * argument, using the context from AsdkContextProvider at construction. One editor, created in
 * init, is shared by every write. Each write commits synchronously and returns commit's success
 * flag. Byte arrays are kept as Base64 strings, encoded and decoded with the same Constants flags
 * so they round-trip.
 */
package com.valsaro.asdkcommons

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import androidx.annotation.Keep

import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider

@Keep
abstract class ASDKPrefs(prefFileName: String) {
    var sharedPreferences: SharedPreferences

    lateinit var editor: SharedPreferences.Editor

    init {

        sharedPreferences =
            AsdkContextProvider.context.getSharedPreferences(
                prefFileName,
                Context.MODE_PRIVATE
            )
        // editor is lateinit and assigned only here, so every write and removal depends on this
        // step having run.
        sharedPreferences?.let { editor = it.edit() }
    }


    open fun dump(): Unit {
    }

    open fun clear(): Unit {
        // This apply is Kotlin's scope function, not Editor.apply(); the commit inside writes the
        // change synchronously.
        editor.apply {
            clear()
            commit()
        }
    }

    open fun remove(vararg keys: String) {
        editor.apply {
            for (key in keys)
                remove(key)
            // All removals are batched into one commit.
            commit()
        }
    }

    open fun contains(key: String): Boolean {
        return sharedPreferences.contains(key)

    }

    open fun keys(): Set<Any?> {
        return sharedPreferences.all.keys
    }

    open fun writeInt(key: String, intVal: Int): Boolean {
        return editor.putInt(key, intVal).commit()
    }

    open fun readInt(key: String, defaultValue: Int = Int.MIN_VALUE): Int {
        return sharedPreferences.getInt(key, defaultValue)
    }

    open fun writeFloat(key: String, floatVal: Float): Boolean {
        return editor.putFloat(key, floatVal).commit()
    }

    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one, so a missing key
     * reads back as a tiny positive number.
     */
    open fun readFloat(key: String, defaultValue: Float = Float.MIN_VALUE): Float {
        return sharedPreferences.getFloat(key, defaultValue)
    }

    open fun writeLong(key: String, longVal: Long): Boolean {
        return editor.putLong(key, longVal).commit()
    }

    open fun readLong(key: String, defaultValue: Long = Long.MIN_VALUE): Long {
        return sharedPreferences.getLong(key, defaultValue)
    }

    open fun writeBoolean(key: String, boolVal: Boolean): Boolean {
        return editor.putBoolean(key, boolVal).commit()
    }

    open fun readBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    open fun writeString(key: String, value: String): Boolean {
        return editor.putString(key, value).commit()
    }

    open fun readString(key: String, defaultValue: String? = null): String? {
        return sharedPreferences.getString(key, defaultValue)
    }

    /**
     * NO_WRAP keeps the stored string on one line; bytes {1, 2, 3} are stored as "AQID".
     */
    open fun write(key: String, value: ByteArray): Boolean {
        return editor.putString(key, Base64.encodeToString(value, Constants.BASE64_DAT_FLAGS))
            .commit()
    }

    open fun read(key: String): ByteArray? {
        val value = sharedPreferences.getString(key, null)
        // A missing key gives null; a stored value that is not valid Base64 makes decode throw
        // IllegalArgumentException.
        return if (value != null) Base64.decode(
            value, Constants.BASE64_DAT_FLAGS
        ) else null
    }

}
