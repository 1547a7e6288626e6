/*
 * Wraps a Preferences store and translates between its raw string values and integer environment
 * codes, Date values and JSON cache entries. Setting serverEnvironment writes five related host
 * and path values together, while reading it looks only at the main server hostname, so a round
 * trip is only as exact as that one mapping. Dates are kept as fixed-width, minute-precision
 * strings and parsed back with the same pattern. Most other members pass straight through to the
 * Preferences instance held in preferences.
 */
package com.evdaro.ms.smf

import android.content.Context
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Shared preferences used by the framework.
 */
@Suppress("unused")
class PublicPreferences private constructor(context: Context) {
    @Suppress("PrivatePropertyName")
    companion object {
        /**
         * Codes accepted by serverEnvironment; the setter treats any value outside 1 to 7,
         * including 0, like production.
         */
        const val ENVIRONMENT_PRODUCTION = 0
        const val ENVIRONMENT_ORT = 1
        const val ENVIRONMENT_RTB1 = 2
        const val ENVIRONMENT_RTB2 = 3
        const val ENVIRONMENT_QA = 4
        const val ENVIRONMENT_DEVELOPMENT = 5
        const val ENVIRONMENT_STAGING = 6
        const val ENVIRONMENT_POSTMAN = 7

        /**
         * A separate code space for degEnvironment that reuses 0 and 1, so these must not be mixed
         * with the server codes above.
         */
        const val ENVIRONMENT_DEG_PRODUCTION = 0
        const val ENVIRONMENT_DEG_LAB = 1

        /**
         * Twelve digits from year to minute, so seconds and milliseconds are dropped when a Date
         * is stored and read back.
         */
        const val DATE_FORMAT = "yyyyMMddHHmm"

        @Volatile private var instance: PublicPreferences? = null
        fun get(context: Context): PublicPreferences {
            return instance ?: synchronized(this) {
                instance ?: PublicPreferences(context)
            }
        }
    }

    private val preferences: Preferences = Preferences.get(context)

    /**
     * Any hostname not listed, including one never set, reads as ENVIRONMENT_PRODUCTION. Writing 0
     * stores the staging hostname, so reading afterward returns 6 rather than 0.
     */
    var serverEnvironment: Int
        get() {
            // Production and staging share the same server host, so both report staging.
            return when (preferences.serverHostname) {
                "https://ort.gateway.example" -> ENVIRONMENT_ORT
                "https://rtb1.gateway.example" -> ENVIRONMENT_RTB1
                "https://rtb2.gateway.example" -> ENVIRONMENT_RTB2
                "https://systest.gateway.example" -> ENVIRONMENT_QA
                "https://dev.gateway.example" -> ENVIRONMENT_DEVELOPMENT
                "https://services.example" -> ENVIRONMENT_STAGING
                "https://mock.example" -> ENVIRONMENT_POSTMAN
                else -> ENVIRONMENT_PRODUCTION
            }
        }
        set(environment) {
            val hostname: String
            val pushHostname: String
            val quvPath: String
            val chubHostname: String
            val myAccountHostname: String

            // The mock branch points the main, chub and account hosts at the mock server. Only the
            // else branch uses the non-test chub and account hosts; every other branch shares the
            // test pair.
            when (environment) {
                ENVIRONMENT_ORT -> {
                    hostname = "https://ort.gateway.example"
                    pushHostname = "https://ort.gateway.example"
                    quvPath = "/quv"
                    chubHostname = "https://qa.core-api.example"
                    myAccountHostname = "https://devstg.account-api.example"
                }
                ENVIRONMENT_RTB1 -> {
                    hostname = "https://rtb1.gateway.example"
                    pushHostname = "https://rtb1.gateway.example"
                    quvPath = "/quv"
                    chubHostname = "https://qa.core-api.example"
                    myAccountHostname = "https://devstg.account-api.example"
                }
                ENVIRONMENT_RTB2 -> {
                    hostname = "https://rtb2.gateway.example"
                    pushHostname = "https://rtb2.gateway.example"
                    quvPath = "/quv"
                    chubHostname = "https://qa.core-api.example"
                    myAccountHostname = "https://devstg.account-api.example"
                }
                ENVIRONMENT_QA -> {
                    hostname = "https://systest.gateway.example"
                    pushHostname = "https://systest.gateway.example"
                    quvPath = "/quv"
                    chubHostname = "https://qa.core-api.example"
                    myAccountHostname = "https://devstg.account-api.example"
                }
                ENVIRONMENT_DEVELOPMENT -> {
                    hostname = "https://dev.gateway.example"
                    pushHostname = "https://dev.gateway.example"
                    quvPath = "/quv"
                    chubHostname = "https://qa.core-api.example"
                    myAccountHostname = "https://devstg.account-api.example"
                }
                ENVIRONMENT_STAGING -> {
                    hostname = "https://services.example"
                    pushHostname = "https://gateway.example"
                    // Staging stores a different path string from every other branch, and quvPath
                    // returns it as stored.
                    quvPath = "/qvu"
                    chubHostname = "https://qa.core-api.example"
                    myAccountHostname = "https://devstg.account-api.example"
                }
                ENVIRONMENT_POSTMAN -> {
                    hostname = "https://mock.example"
                    pushHostname = "https://gateway.example"
                    quvPath = "/quv"
                    chubHostname = "https://mock.example"
                    myAccountHostname = "https://mock.example"
                }
                else -> {
                    hostname = "https://services.example"
                    pushHostname = "https://gateway.example"
                    quvPath = "/quv"
                    chubHostname = "https://core-api.example"
                    myAccountHostname = "https://account-api.example"
                }
            }

            // Writes all five values in one block so they always come from the same branch.
            // this.quvPath and this.myAccountHostname are needed because the local vals of the
            // same names shadow the store's properties.
            preferences.apply {
                serverHostname = hostname
                pushServerHostname = pushHostname
                this.quvPath = quvPath
                chubServerHostname = chubHostname
                this.myAccountHostname = myAccountHostname
            }
        }

    /**
     * Reports lab only on an exact string match with the lab host; any other or unset value
     * reports production.
     */
    var degEnvironment: Int
        get() {
            return if ("https://lab.provisioning.example/smf" == preferences.degScHostname) {
                ENVIRONMENT_DEG_LAB
            } else {
                ENVIRONMENT_DEG_PRODUCTION
            }
        }
        @Synchronized set(environment) {
            val degHostname = if (ENVIRONMENT_DEG_LAB == environment) {
                "https://lab.provisioning.example/smf"
            } else {
                "https://provisioning.example/smf"
            }
            preferences.degScHostname = degHostname
        }
    val quvPath: String
        get() {
            return preferences.quvPath
        }
    /**
     * A new SimpleDateFormat is built on each call, so no instance of that non-thread-safe class
     * is shared between threads.
     */
    var unlockTime: Date?
        get() {
            val lockComponent: String? = preferences.unlockTime

            if (lockComponent != null) {
                val df = SimpleDateFormat(DATE_FORMAT, Locale.US)

                // A stored value that does not match DATE_FORMAT is swallowed and returned as
                // null, the same as having no value.
                try {
                    return df.parse(lockComponent)
                } catch (ignore: ParseException) {
                }
            }

            return null
        }
        set(unlockTime) {
            // Assigning null passes null to the store instead of a formatted string.
            if (unlockTime == null) {
                preferences.unlockTime = null
            } else {
                val df = SimpleDateFormat(DATE_FORMAT, Locale.US)
                preferences.unlockTime = df.format(unlockTime)
            }
        }
    val proxyLockState: Boolean
        get() {
            return preferences.proxyLockState
        }
    fun clearLockout(): Boolean {
        return preferences.clearLockoutPreferences()
    }
    val isRateLimitingEnabled: Boolean
        get() {
            return preferences.isRateLimitingEnabled
        }

    fun setRateLimiting(rateLimitingEnabled: Boolean) {
        preferences.setRateLimiting(rateLimitingEnabled)
    }
    val proxyLockPackage: String
        get() {
            return preferences.proxyLockPackageName
        }
    fun getCachedResponse(key: String): JSONObject? {
        return preferences.getCachedResponse(key)
    }

    /**
     * Stores an object holding the expiry as a DATE_FORMAT string under expiry_time and the
     * original object under response, so expiry can be compared only to the minute. A null
     * response passes null to the store for that key.
     */
    fun setCachedResponse(key: String, expireTime: Date?, response: JSONObject?) {
        if (response == null) {
            preferences.setCachedResponse(key, null)
            return
        }

        val cacheObject = JSONObject()

        try {
            if (null != expireTime) {
                val df = SimpleDateFormat(DATE_FORMAT, Locale.US)
                cacheObject.put("expiry_time", df.format(expireTime))
                cacheObject.put("response", response)
                preferences.setCachedResponse(key, cacheObject)
            }
        } catch (e: JSONException) {
            // The JSON error is only logged at debug level, and the store is not written.
            Timber.d(e, "unable to create JSON object")
        }
    }
    val conPreferencesSize: Long
        get() {
            return preferences.conPreferencesSize
        }
    val degPreferencesSize: Long
        get() {
            return preferences.degPreferencesSize
        }
    val pushPreferencesSize: Long
        get() {
            return preferences.pushPreferencesSize
        }
    val smfPreferencesSize: Long
        get() {
            return preferences.smfPreferencesSize
        }
    /**
     * Each clear method returns the store's own success flag unchanged.
     */
    fun clearCache(): Boolean {
        return preferences.clearCachePreferences()
    }
    fun clearDegPreferences(): Boolean {
        return preferences.clearDegPreferences()
    }
    fun clearPushPreferences(): Boolean {
        return preferences.clearPushPreferences()
    }
    fun clearSmfPreferences(): Boolean {
        return preferences.clearSmfPreferences()
    }
}
