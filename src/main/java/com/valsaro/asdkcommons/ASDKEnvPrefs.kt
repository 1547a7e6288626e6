/*
 * Stores each value under its key with environment prepended, so one preference file can hold a
 * separate set of values for each environment. Each override only rewrites the key and delegates
 * to ASDKPrefs. For example, with environment "dev", writeInt("count", 3) stores 3 under
 * "devcount", and readInt("count", 0) reads it back from there.
 */
package com.valsaro.asdkcommons

import androidx.annotation.Keep

/**
 * Keeps this class and its name through code shrinking.
 */
@Keep
open class ASDKEnvPrefs(fileName: String, val environment: String) : ASDKPrefs(fileName) {

    override fun contains(key: String): Boolean {
        return super.contains("$environment$key")
    }

    override fun readBoolean(key: String, defaultValue: Boolean): Boolean {
        return super.readBoolean("$environment$key", defaultValue)
    }

    override fun readInt(key: String, defaultValue: Int): Int {
        return super.readInt("$environment$key", defaultValue)
    }

    override fun readLong(key: String, defaultValue: Long): Long {
        return super.readLong("$environment$key", defaultValue)
    }

    override fun readString(key: String, defaultValue: String?): String? {
        return super.readString("$environment$key", defaultValue)
    }

    override fun readFloat(key: String, defaultValue: Float): Float {
        return super.readFloat("$environment$key", defaultValue)
    }

    override fun read(key: String): ByteArray? {
        return super.read("$environment$key")
    }

    /**
     * Not an override of the vararg remove, which prefixes each of its keys as well.
     */
    fun remove(key: String) {
        // Passes one key, already prefixed, to the base remove.
        super.remove("$environment$key")
    }

    /**
     * Every key gets the prefix before all of them go on in one call; an empty call passes an
     * empty array.
     */
    override fun remove(vararg keys: String) {
        super.remove(*keys.map { "$environment$it" }.toTypedArray())
    }

    override fun writeBoolean(key: String, boolVal: Boolean): Boolean {
        return super.writeBoolean("$environment$key", boolVal)
    }

    override fun writeInt(key: String, intVal: Int): Boolean {
        return super.writeInt("$environment$key", intVal)
    }

    override fun writeFloat(key: String, floatVal: Float): Boolean {
        return super.writeFloat("$environment$key", floatVal)
    }

    override fun writeLong(key: String, longVal: Long): Boolean {
        return super.writeLong("$environment$key", longVal)
    }

    override fun writeString(key: String, value: String): Boolean {
        return super.writeString("$environment$key", value)
    }

    override fun write(key: String, value: ByteArray): Boolean {
        return super.write("$environment$key", value)
    }
}
