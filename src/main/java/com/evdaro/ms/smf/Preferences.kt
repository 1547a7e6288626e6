/*
 * Persists the library's settings across seven private SharedPreferences files, storing every
 * value as a string that the accessors turn into Boolean, Int, Long or JSONObject. All typed
 * getters and setters go through readString and writeString. These pick the file by its name
 * constant and encrypt or decrypt a value when its key is in ENCRYPTED_KEYS or starts with a
 * prefix in ENCRYPTED_PREFIXES. The context is held only weakly, so once it is gone, reads through
 * readString give empty text and writes are dropped. The clear methods commit an empty file and
 * then delete its XML on disk, and the size getters report that XML's length.
 */
package com.evdaro.ms.smf

import android.content.Context
import android.os.Build
import com.evdaro.ms.smf.internal.util.Carrier
import com.evdaro.ms.smf.internal.util.decrypt
import com.evdaro.ms.smf.internal.util.encrypt
import org.json.JSONException
import org.json.JSONObject
import logging.TreeLogger
import java.io.File
import java.lang.ref.WeakReference

/**
 * Thread safe class to manage SharedPreferences
 *
 * All elements are stored as strings. Manually convert to the desired type.
 *
 * Create a getter/setter if item needs to have a default value, otherwise [readString], [readBoolean]
 * or [readLong] is used directly.
 */
internal class Preferences private constructor(context: Context) {

    /**
     * Held weakly. When the referent has been collected, readString returns "" and writeString
     * returns without writing, so each accessor falls back to its empty, false, Long.MIN_VALUE or
     * hostname default.
     */
    private var contextRef: WeakReference<Context>? = WeakReference(context.applicationContext)
    /**
     * The seven file handles are opened once, at construction. readString and writeString map the
     * *_PREFS_NAME strings onto these fields, so adding a file needs a field here and a branch in
     * both when blocks.
     */
    private val degPrefs = context.getSharedPreferences(DEG_PREFS_NAME, Context.MODE_PRIVATE)
    private val privatePrefs = context.getSharedPreferences(PRIVATE_PREFS_NAME, Context.MODE_PRIVATE)
    private val pushPrefs = context.getSharedPreferences(PUSH_PREFS_NAME, Context.MODE_PRIVATE)
    private val smfPrefs = context.getSharedPreferences(SMF_PREFS_NAME, Context.MODE_PRIVATE)
    private val conPrefs = context.getSharedPreferences(CON_PREFS_NAME, Context.MODE_PRIVATE)
    private val lockoutPrefs = context.getSharedPreferences(LOCKOUT_PREFS_NAME, Context.MODE_PRIVATE)
    private val cachingPrefs = context.getSharedPreferences(CACHING_PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The getter never yields null in practice: readString defaults a missing entry to "". The key
     * is not in ENCRYPTED_KEYS, so the value is stored as plain text.
     */
    var unlockTime: String?
        get() = readString(LOCKOUT_PREFS_NAME, UNLOCK_TIME_KEY)
        internal set(unlockTime) = writeString(LOCKOUT_PREFS_NAME, UNLOCK_TIME_KEY, unlockTime)

    var quvPath: String
        get() {
            // An empty result, whether never set or set to "", falls back to QUV_PATH. A path
            // therefore cannot be stored as empty.
            val value = readString(SMF_PREFS_NAME, QUV_PATH_KEY)
            return if (value.isEmpty()) QUV_PATH else value
        }
        set(quvPath) = writeString(SMF_PREFS_NAME, QUV_PATH_KEY, quvPath)

    /**
     * True only when the stored text equals "true" ignoring case. An unset key or any other text
     * gives false.
     */
    val isRateLimitingEnabled: Boolean
        get() = readBoolean(SMF_PREFS_NAME, RATE_LIMITING_KEY)

    /**
     * The only writer for isRateLimitingEnabled, which has no setter. It stores "true" or "false".
     */
    fun setRateLimiting(rateLimitingEnabled: Boolean) {
        writeString(SMF_PREFS_NAME, RATE_LIMITING_KEY, rateLimitingEnabled.toString())
    }

    var proxyLockPackageName: String
        get() = readString(CON_PREFS_NAME, LOCK_PACKAGE_KEY)
        set(packageName) = writeString(CON_PREFS_NAME, LOCK_PACKAGE_KEY, packageName)

    var proxyLockPackageNameSignature: String
        get() = readString(CON_PREFS_NAME, LOCK_PACKAGE_SIGNATURE_KEY)
        set(packageNameSignature) = writeString(CON_PREFS_NAME, LOCK_PACKAGE_SIGNATURE_KEY, packageNameSignature)

    /**
     * Stored as "true"/"false". This flag is separate from isProxyLocked, which looks only at
     * whether a package name is stored.
     */
    var proxyLockState: Boolean
        get() = readBoolean(CON_PREFS_NAME, LOCK_PACKAGE_STATE_KEY)
        set(state) = writeString(CON_PREFS_NAME, LOCK_PACKAGE_STATE_KEY, state.toString())

    var proxyLockOrigExclusionList: String
        get() = readString(CON_PREFS_NAME, ORIG_EXCLUSION_LIST_KEY)
        set(origExclusionList) = writeString(CON_PREFS_NAME, ORIG_EXCLUSION_LIST_KEY, origExclusionList)

    var prevProxy: JSONObject?
        get() = try {
            // readString gives "" for an unset key, and JSONObject("") throws JSONException, so an
            // unset or malformed entry reads as null.
            JSONObject(readString(CON_PREFS_NAME, PREV_PROXY_KEY))
        } catch (e: JSONException) {
            // Not worried about this exception
            null
        }
        set(proxy) {
            // Assigning null writes nothing, so the last stored proxy stays in place.
            if (proxy != null) {
                writeString(CON_PREFS_NAME, PREV_PROXY_KEY, proxy.toString())
            }
        }

    var lockProxy: JSONObject?
        get() = try {
            // Same read path as prevProxy: an unset or unparsable entry yields null instead of
            // throwing.
            JSONObject(readString(CON_PREFS_NAME, LOCK_PROXY_KEY))
        } catch (e: JSONException) {
            // Not worried about this exception
            null
        }
        set(proxy) {
            // As with prevProxy, a null assignment leaves the existing entry untouched.
            if (proxy != null) {
                writeString(CON_PREFS_NAME, LOCK_PROXY_KEY, proxy.toString())
            }
        }

    /**
     * STORED_KEY_NAME is not in ENCRYPTED_KEYS, so this value is written as given, without passing
     * through encrypt.
     */
    var storedEncryptionKey: String?
        get() = readString(PRIVATE_PREFS_NAME, STORED_KEY_NAME)
        set(key) = writeString(PRIVATE_PREFS_NAME, STORED_KEY_NAME, key)

    var serverHostname: String
        get() {
            // An empty stored hostname falls back to PROD_SERVER_HOSTNAME. The other hostname
            // properties below follow the same pattern with their own PROD_* default.
            val value = readString(SMF_PREFS_NAME, SERVER_URL_KEY)
            return if (value.isEmpty()) PROD_SERVER_HOSTNAME else value
        }
        set(hostname) = writeString(SMF_PREFS_NAME, SERVER_URL_KEY, hostname)

    var pushServerHostname: String
        get() {
            val value = readString(SMF_PREFS_NAME, PUSH_SERVER_URL_KEY)
            return if (value.isEmpty()) PROD_PUSH_SERVER_HOSTNAME else value
        }
        set(hostname) = writeString(SMF_PREFS_NAME, PUSH_SERVER_URL_KEY, hostname)

    var chubServerHostname: String
        get() {
            val value = readString(SMF_PREFS_NAME, CHUB_SERVER_URL_KEY)
            return if (value.isEmpty()) PROD_CHUB_SERVER_HOSTNAME else value
        }
        set(hostname) = writeString(SMF_PREFS_NAME, CHUB_SERVER_URL_KEY, hostname)

    var myAccountHostname: String
        get() {
            val value = readString(SMF_PREFS_NAME, MY_ACCOUNT_URL_KEY)
            return if (value.isEmpty()) PROD_MY_ACCOUNT_SERVER_HOSTNAME else value
        }
        set(hostname) = writeString(SMF_PREFS_NAME, MY_ACCOUNT_URL_KEY, hostname)

    var gcmRegistrationId: String?
        get() {
            // The registration id is encrypted, so an entry that fails to decrypt is blanked by
            // readString and lands here as "not found".
            val regId = readString(PUSH_PREFS_NAME, GCM_REGISTRATION_ID_KEY)
            if (regId.isEmpty()) {
                TreeLogger.debug("Registration not found.")
                return ""
            }

            // readInt gives Integer.MIN_VALUE when the version was cleared or never written. No
            // real version code equals that, so the check below fails.
            val appVersion = readInt(PUSH_PREFS_NAME, GCM_APP_VERSION_KEY)
            val context = contextRef?.get()
            context ?: return ""
            // The id is valid only for the app version it was saved under. For example, saved
            // under 41 with the app now at 42, the getter returns "" so the caller treats the
            // device as unregistered.
            return if (appVersion != getAppVersionCode(context)) {
                TreeLogger.debug("App version changed.")
                ""
            } else regId
        }
        set(regId) {
            // A null or empty id blanks both the id and its version, so the getter then returns ""
            // at the empty-id check.
            if (regId == null || regId.isEmpty()) {
                TreeLogger.debug("Clearing registration")
                writeString(PUSH_PREFS_NAME, GCM_REGISTRATION_ID_KEY, "")
                writeString(PUSH_PREFS_NAME, GCM_APP_VERSION_KEY, "")
            } else {
                // Without a live context the version code cannot be read, so nothing is saved, not
                // even the id.
                val context = contextRef?.get()
                context ?: return
                val appVersion = getAppVersionCode(context)
                TreeLogger.debug("Saving regId on app version %s", appVersion)
                writeString(PUSH_PREFS_NAME, GCM_REGISTRATION_ID_KEY, regId)
                // Stored next to the id so the getter can compare it later. If getAppVersionCode
                // failed, "-1" is stored.
                writeString(PUSH_PREFS_NAME, GCM_APP_VERSION_KEY, appVersion.toString())
            }
        }

    /**
     * DEG_TOKEN_KEY is in ENCRYPTED_KEYS, so the token is encrypted on write and decrypted on
     * read.
     */
    var degToken: String?
        get() = readString(DEG_PREFS_NAME, DEG_TOKEN_KEY)
        set(value) = writeString(DEG_PREFS_NAME, DEG_TOKEN_KEY, value)

    /**
     * Only setDegTokenExpiresAndIssued writes this value. It reads as Long.MIN_VALUE when unset or
     * not decimal text.
     */
    val degTokenIssued: Long
        get() = readLong(DEG_PREFS_NAME, DEG_TOKEN_ISSUED_KEY)

    var degMdn: String?
        get() = readString(DEG_PREFS_NAME, DEG_MDN_KEY)
        set(mdn) = writeString(DEG_PREFS_NAME, DEG_MDN_KEY, mdn)

    /**
     * Long.MIN_VALUE means no checksum has been stored yet, or the stored text did not parse.
     */
    var gcmProfileChecksum: Long
        get() = readLong(PUSH_PREFS_NAME, GCM_PROFILE_CHECKSUM_KEY)
        set(checksum) = writeString(PUSH_PREFS_NAME, GCM_PROFILE_CHECKSUM_KEY, checksum.toString())

    var gcmLocale: String
        get() = readString(PUSH_PREFS_NAME, GCM_LOCALE_KEY)
        set(languageTag) = writeString(PUSH_PREFS_NAME, GCM_LOCALE_KEY, languageTag)

    /**
     * Unencrypted: SUB_ID_KEY is not listed and does not start with an encrypted prefix.
     */
    var subId: String?
        get() = readString(CACHING_PREFS_NAME, SUB_ID_KEY)
        set(value) = writeString(CACHING_PREFS_NAME, SUB_ID_KEY, value)

    var gcmEventStateChanged: Boolean
        get() = readBoolean(PUSH_PREFS_NAME, GCM_EVENT_CHANGE_KEY)
        set(changed) = writeString(PUSH_PREFS_NAME, GCM_EVENT_CHANGE_KEY, changed.toString())

    var xpStatus: String
        get() = readString(CACHING_PREFS_NAME, XP_KEY)
        set(value) = writeString(CACHING_PREFS_NAME, XP_KEY, value)

    /**
     * QVU_CONTEXT_ID_KEY is listed in ENCRYPTED_KEYS, so this value is kept encrypted in the push
     * file.
     */
    var quvContextId: String?
        get() = readString(PUSH_PREFS_NAME, QVU_CONTEXT_ID_KEY)
        set(contextId) = writeString(PUSH_PREFS_NAME, QVU_CONTEXT_ID_KEY, contextId)

    var degImsi: String?
        get() = readString(DEG_PREFS_NAME, DEG_IMSI_KEY)
        set(imsi) = writeString(DEG_PREFS_NAME, DEG_IMSI_KEY, imsi)

    var degScHostname: String
        get() {
            val value = readString(DEG_PREFS_NAME, DEG_SC_HOSTNAME_KEY)
            // An empty value falls back to PROD_DEG_SC_HOSTNAME.
            return if (value.isEmpty()) PROD_DEG_SC_HOSTNAME else value
        }
        set(hostname) = writeString(DEG_PREFS_NAME, DEG_SC_HOSTNAME_KEY, hostname)

    internal val degPreferencesSize: Long
        get() {
            // Builds <parent of filesDir>/shared_prefs/deg.xml and returns its byte length, or 0
            // when the context, either directory or the file is missing. Writes made through
            // apply() may not be on disk yet when this is read.
            val context = contextRef?.get() ?: return 0
            val filesDir = context.filesDir ?: return 0
            val path = filesDir.parentFile ?: return 0
            val filePath = path.absolutePath + File.separator + "shared_prefs" + File.separator + "deg.xml"
            val file = File(filePath)
            return if (file.exists()) file.length() else 0
        }

    internal val smfPreferencesSize: Long
        get() {
            val context = contextRef?.get() ?: return 0
            val filesDir = context.filesDir
            // Falls back to a relative path when the data directory is unavailable
            val path = filesDir?.parentFile?.absolutePath ?: ""
            val filePath = path + File.separator + "shared_prefs" + File.separator + "smf.xml"
            val file = File(filePath)
            return if (file.exists()) file.length() else 0
        }

    internal val conPreferencesSize: Long
        get() {
            // Same lookup as degPreferencesSize, for con.xml.
            val context = contextRef?.get() ?: return 0
            val filesDir = context.filesDir ?: return 0
            val path = filesDir.parentFile ?: return 0
            val filePath = path.absolutePath + File.separator + "shared_prefs" + File.separator + "con.xml"
            val file = File(filePath)
            return if (file.exists()) file.length() else 0
        }

    internal val pushPreferencesSize: Long
        get() {
            // Same lookup as degPreferencesSize, for push.xml.
            val context = contextRef?.get() ?: return 0
            val filesDir = context.filesDir ?: return 0
            val path = filesDir.parentFile ?: return 0
            val filePath = path.absolutePath + File.separator + "shared_prefs" + File.separator + "push.xml"
            val file = File(filePath)
            return if (file.exists()) file.length() else 0
        }

    val appUsageFirst: Boolean
        get() {
            val value = readString(SMF_PREFS_NAME, PROPERTY_FIRST_USAGE)
            // Defaults to true when unset, unlike readBoolean, which defaults to false. The flag
            // reads true until setFirstAppUsage stores a value.
            return if (value.isEmpty()) true else value.toBoolean()
        }

    fun getDegServiceResponse(name: String): String {
        // The key is DEG_SERVICE_RESPONSE_PREFIX + name, which matches ENCRYPTED_PREFIXES, so the
        // stored response is decrypted on read.
        return readString(DEG_PREFS_NAME, DEG_SERVICE_RESPONSE_PREFIX + name)
    }

    /**
     * Writes two entries per name. For name "x" these are deg_service_response_x and
     * deg_service_issued_x, and both keys are encrypted through their prefixes.
     */
    fun setDegServiceResponse(name: String, value: String?) {
        writeString(DEG_PREFS_NAME, DEG_SERVICE_RESPONSE_PREFIX + name, value)
        // Clearing a response also blanks its timestamp, so getDegServiceResponseIssued then
        // returns Long.MIN_VALUE. A non-empty value gets the current epoch milliseconds.
        if (value == null || value.isEmpty()) {
            writeString(DEG_PREFS_NAME, DEG_SERVICE_ISSUED_PREFIX + name, "")
        } else {
            writeString(DEG_PREFS_NAME, DEG_SERVICE_ISSUED_PREFIX + name, System.currentTimeMillis().toString())
        }
    }

    fun getDegServiceResponseIssued(name: String): Long {
        // Long.MIN_VALUE when no response was stored for this name or it was cleared.
        return readLong(DEG_PREFS_NAME, DEG_SERVICE_ISSUED_PREFIX + name)
    }

    fun hasDeviceIdChanged(): Boolean {
        val prevDeviceId = readString(PUSH_PREFS_NAME, GCM_REPORTED_DEVICE_ID_KEY)
        val context = contextRef?.get()
        context ?: return false
        val carrier = Carrier.get(context)
        // Reports a change only when the stored id matches neither the MEID nor the IMEI. The
        // check returns false without a live context.
        return carrier.meid != prevDeviceId && carrier.imei != prevDeviceId
    }

    fun getDegTokenExpires(): Long {
        // Long.MIN_VALUE when unset or when the stored text is not a decimal long.
        return readLong(DEG_PREFS_NAME, DEG_TOKEN_EXPIRES_KEY)
    }

    /**
     * Both strings are stored as given, encrypted. degTokenIssued and getDegTokenExpires parse
     * them as longs, so non-numeric input later reads as Long.MIN_VALUE.
     */
    fun setDegTokenExpiresAndIssued(issuedAt: String?, expires: String?) {
        writeString(DEG_PREFS_NAME, DEG_TOKEN_ISSUED_KEY, issuedAt)
        writeString(DEG_PREFS_NAME, DEG_TOKEN_EXPIRES_KEY, expires)
    }

    fun hasDeviceMdnChanged(): Boolean {
        val context = contextRef?.get()
        context ?: return false
        val prevDeviceMdn = readString(PUSH_PREFS_NAME, GCM_REPORTED_DEVICE_MDN_KEY)
        // Compared with the MDN last passed to setGcmReportedDeviceMdn. Without a live context the
        // method returns false before reading anything.
        val mdn = Carrier.get(context).cdmaMdn

        return mdn != prevDeviceMdn
    }

    fun setGcmReportedDeviceId(deviceId: String?) {
        // The value is encrypted on write, and hasDeviceIdChanged compares against it.
        writeString(PUSH_PREFS_NAME, GCM_REPORTED_DEVICE_ID_KEY, deviceId)
    }

    fun setGcmReportedDeviceMdn(mdn: String?) {
        writeString(PUSH_PREFS_NAME, GCM_REPORTED_DEVICE_MDN_KEY, mdn)
    }

    fun isProxyLocked(): Boolean {
        // Locked means a package name is stored. proxyLockState is not consulted.
        return readString(CON_PREFS_NAME, LOCK_PACKAGE_KEY).isNotEmpty()
    }

    fun hasStoredEncryptionKey(): Boolean {
        // Reads privatePrefs directly, outside readString's lock and context check. This gives the
        // same answer because STORED_KEY_NAME is not encrypted.
        val storedKey = privatePrefs.getString(STORED_KEY_NAME, "")
        return storedKey != null && storedKey.isNotEmpty()
    }

    fun isAppUsageEnabled(): Boolean {
        val value = readString(SMF_PREFS_NAME, PROPERTY_APP_USAGE)
        // Only case-insensitive "true" enables the flag, so an unset value means disabled.
        return value.toBoolean()
    }

    fun setAppUsageGranted(granted: Boolean) {
        writeString(SMF_PREFS_NAME, PROPERTY_APP_USAGE, granted.toString())
    }

    fun setFirstAppUsage(firstUsage: Boolean) {
        writeString(SMF_PREFS_NAME, PROPERTY_FIRST_USAGE, firstUsage.toString())
    }

    internal fun getCachedResponse(key: String): JSONObject? {
        // The key is used as given. It is encrypted only if it starts with PROPERTY_CACHE_PREFIX.
        // Empty or malformed text yields null.
        val value = readString(CACHING_PREFS_NAME, key)
        var response: JSONObject? = null
        try {
            response = JSONObject(value)
        } catch (ignored: JSONException) {
        }

        return response
    }

    internal fun setCachedResponse(key: String, jsonObject: JSONObject?) {
        if (jsonObject != null) {
            writeString(CACHING_PREFS_NAME, key, jsonObject.toString())
        } else {
            // A null value goes through writeString. For keys that skip encryption, putString with
            // null removes the entry.
            writeString(CACHING_PREFS_NAME, key, null)
        }
    }

    /**
     * Synchronized on the instance. The nested writeString call below re-enters the same monitor,
     * which is allowed. An unrecognised file name leaves the result as "".
     */
    @Synchronized
    private fun readString(prefName: String, property: String): String {
        val context = contextRef?.get()
        context ?: return ""
        var value = ""

        when (prefName) {
            PRIVATE_PREFS_NAME -> value = privatePrefs.getString(property, "") as String
            DEG_PREFS_NAME -> value = degPrefs.getString(property, "") as String
            PUSH_PREFS_NAME -> value = pushPrefs.getString(property, "") as String
            SMF_PREFS_NAME -> value = smfPrefs.getString(property, "") as String
            CON_PREFS_NAME -> value = conPrefs.getString(property, "") as String
            LOCKOUT_PREFS_NAME -> value = lockoutPrefs.getString(property, "") as String
            CACHING_PREFS_NAME -> value = cachingPrefs.getString(property, "") as String
        }
        // Decryption applies to exact keys and to prefixed keys. Adding a key to ENCRYPTED_KEYS
        // while plain text is already stored under it makes this branch try to decrypt that text.
        if (ENCRYPTED_KEYS.contains(property) || isEncryptedKey(property)) {
            val decryptedValue = decrypt(context, value)
            // A stored value that decrypts to "" is rewritten as empty through writeString, so
            // later reads skip the failed decryption and the caller sees "".
            if (decryptedValue.isEmpty() && !value.isEmpty()) {
                TreeLogger.debug("getValue(): Couldn't decrypt value so removing it")
                writeString(prefName, property, "")
            }
            value = decryptedValue
        }
        return value
    }

    @Synchronized
    private fun readBoolean(prefName: String, property: String): Boolean {
        // An empty string maps to false. Otherwise the result is true only for case-insensitive
        // "true".
        val value = readString(prefName, property)
        return if (value.isEmpty()) false else value.toBoolean()
    }

    @Synchronized
    private fun readInt(prefName: String, property: String): Int {
        // Integer.MIN_VALUE is the sentinel for both missing and unparsable values. For example,
        // "42" gives 42, while "abc" is logged and gives Integer.MIN_VALUE.
        val value = readString(prefName, property)
        if (value.isEmpty()) {
            return Integer.MIN_VALUE
        }

        try {
            return Integer.valueOf(value)!!
        } catch (e: NumberFormatException) {
            TreeLogger.error(e, "Failed to convert value to integer: %s", value)
        }

        return Integer.MIN_VALUE
    }

    @Synchronized
    private fun readLong(prefName: String, property: String): Long {
        // Same contract as readInt with Long.MIN_VALUE. For example, "1700" gives 1700, and ""
        // gives Long.MIN_VALUE without logging.
        val value = readString(prefName, property)
        if (value.isEmpty()) {
            return java.lang.Long.MIN_VALUE
        }

        try {
            return java.lang.Long.valueOf(value)!!
        } catch (e: NumberFormatException) {
            TreeLogger.error(e, "Failed to convert value to long: %s", value)
        }

        return java.lang.Long.MIN_VALUE
    }

    @Synchronized
    private fun writeString(prefName: String, property: String, value: String?) {
        // Writes are dropped silently when the context is gone or the key is empty. Encryption
        // happens before the file is chosen, so the decision depends only on the key.
        var value = value
        val context = contextRef?.get() ?: return
        if (property.isEmpty()) {
            return
        }

        if (ENCRYPTED_KEYS.contains(property) || isEncryptedKey(property)) {
            value = encrypt(context, value)
        }

        // An unknown file name throws instead of being ignored. This differs from readString,
        // which returns "".
        val editor = when (prefName) {
            PRIVATE_PREFS_NAME -> privatePrefs.edit()
            DEG_PREFS_NAME -> degPrefs.edit()
            PUSH_PREFS_NAME -> pushPrefs.edit()
            SMF_PREFS_NAME -> smfPrefs.edit()
            CON_PREFS_NAME -> conPrefs.edit()
            LOCKOUT_PREFS_NAME -> lockoutPrefs.edit()
            CACHING_PREFS_NAME -> cachingPrefs.edit()
            else -> throw IllegalArgumentException("Could not find preferences for: $prefName")
        }

        editor.putString(property, value)
        // apply() updates the in-memory map at once and writes to disk asynchronously, so the size
        // getters may lag behind recent writes.
        editor.apply()
    }

    fun clearDegPreferences(): Boolean {
        // commit() clears the file synchronously. The XML is then deleted and its delete result is
        // returned, so false can mean a failed commit, a missing context or directory, or a failed
        // delete.
        val cleared = degPrefs.edit().clear().commit()
        if (cleared) {
            val context = contextRef?.get()
            context ?: return false
            val filesDir = context.filesDir ?: return false
            val path = filesDir.parentFile ?: return false
            val filePath = path.absolutePath + File.separator + "shared_prefs" + File.separator + DEG_PREFS_NAME + ".xml"
            val file = File(filePath)

            return file.delete()
        }

        return false
    }

    internal fun clearPushPreferences(): Boolean {
        // Same clear-then-delete sequence as clearDegPreferences, for the push file.
        val cleared = pushPrefs.edit().clear().commit()
        if (cleared) {
            val context = contextRef?.get()
            context ?: return false
            val filesDir = context.filesDir ?: return false
            val path = filesDir.parentFile ?: return false
            val filePath = path.absolutePath + File.separator + "shared_prefs" + File.separator + PUSH_PREFS_NAME + ".xml"
            val file = File(filePath)

            return file.delete()
        }

        return false
    }

    fun clearConPreferences(): Boolean {
        // Same clear-then-delete sequence, for the con file holding the proxy lock state.
        val cleared = conPrefs.edit().clear().commit()
        if (cleared) {
            val context = contextRef?.get()
            context ?: return false
            val filesDir = context.filesDir ?: return false
            val path = filesDir.parentFile ?: return false
            val filePath = path.absolutePath + File.separator + "shared_prefs" + File.separator + CON_PREFS_NAME + ".xml"
            val file = File(filePath)

            return file.delete()
        }

        return false
    }

    internal fun clearSmfPreferences(): Boolean {
        // Same clear-then-delete sequence, for the smf file holding hostnames and flags.
        val cleared = smfPrefs.edit().clear().commit()
        if (cleared) {
            val context = contextRef?.get()
            context ?: return false
            val filesDir = context.filesDir ?: return false
            val path = filesDir.parentFile ?: return false
            val filePath = path.absolutePath + File.separator + "shared_prefs" + File.separator + SMF_PREFS_NAME + ".xml"
            val file = File(filePath)

            return file.delete()
        }

        return false
    }

    internal fun clearLockoutPreferences(): Boolean {
        // Same clear-then-delete sequence, for the lockout file holding unlockTime.
        val cleared = lockoutPrefs.edit().clear().commit()
        if (cleared) {
            val context = contextRef?.get()
            context ?: return false
            val filesDir = context.filesDir ?: return false
            val path = filesDir.parentFile ?: return false
            val filePath = path.absolutePath + File.separator + "shared_prefs" + File.separator + LOCKOUT_PREFS_NAME + ".xml"
            val file = File(filePath)

            return file.delete()
        }

        return false
    }

    internal fun clearCachePreferences(): Boolean {
        // Same clear-then-delete sequence, for the caching file holding cached responses, subId
        // and xpStatus.
        val cleared = cachingPrefs.edit().clear().commit()
        if (cleared) {
            val context = contextRef?.get()
            context ?: return false
            val filesDir = context.filesDir ?: return false
            val path = filesDir.parentFile ?: return false
            val filePath = path.absolutePath + File.separator + "shared_prefs" + File.separator + CACHING_PREFS_NAME + ".xml"
            val file = File(filePath)

            return file.delete()
        }

        return false
    }

    companion object {

        /**
         * Within this class, only the PROD_* hostnames and QUV_PATH are read, each as the fallback
         * for an empty stored setting.
         */
        const val PROD_SERVER_HOSTNAME = "https://deviceservices.example"
        const val PROD_PUSH_SERVER_HOSTNAME = "https://deviceesb.example"
        const val PROD_DEG_SC_HOSTNAME = "https://degsc.example/smf"
        const val STAGING_SERVER_HOSTNAME = "https://deviceservices.example"
        const val STAGING_PUSH_SERVER_HOSTNAME = "https://deviceesb.example"
        const val QA_SERVER_HOSTNAME = "https://deviceesb.systest.example"
        const val RTB1_SERVER_HOSTNAME = "https://deviceesb.rtb1.example"
        const val RTB2_SERVER_HOSTNAME = "https://deviceesb.rtb2.example"
        const val ORT_SERVER_HOSTNAME = "https://deviceesb.ort.example"
        const val DEV_SERVER_HOSTNAME = "https://deviceesb-dev.example"
        const val POSTMAN_SERVER_HOSTNAME = "https://mock-server.example"

        const val PROD_CHUB_SERVER_HOSTNAME = "https://chub.example"
        const val PROD_MY_ACCOUNT_SERVER_HOSTNAME = "https://myaccount.example"
        const val STAGING_MY_ACCOUNT_SERVER_HOSTNAME = "https://myaccount-staging.example"

        const val LAB_DEG_SC_HOSTNAME = "https://degsc-lab.example/smf"

        const val STAGING_CHUB_SERVER_HOSTNAME = "https://chub-staging.example"
        const val QVU_PATH = "/qvu"

        const val QUV_PATH = "/quv"

        const val PROPERTY_LOCK_PACKAGE_PROXY_HOST = "lock_package_proxy_host"
        const val PROPERTY_LOCK_PACKAGE_PROXY_PORT = "lock_package_proxy_port"
        const val PROPERTY_LOCK_PACKAGE_PROXY_EXCL_LIST = "lock_package_proxy_excl_list"

        const val PROPERTY_PREV_PROXY_HOST = "prev_proxy_host"
        const val PROPERTY_PREV_PROXY_PORT = "prev_proxy_port"
        const val PROPERTY_PREV_PROXY_EXCL_LIST = "prev_proxy_excl_list"
        const val PROPERTY_APP_USAGE = "app_usage"
        const val PROPERTY_FIRST_USAGE = "first_app_usage"
        /**
         * Listed in ENCRYPTED_PREFIXES, so any getCachedResponse or setCachedResponse key starting
         * with this prefix is encrypted.
         */
        const val PROPERTY_CACHE_PREFIX = "cache_"

        private const val DEG_IMSI_KEY = "deg_imsi"
        private const val DEG_MDN_KEY = "deg_mdn"
        private const val DEG_TOKEN_ISSUED_KEY = "deg_token_issued"
        private const val DEG_TOKEN_EXPIRES_KEY = "deg_token_expires"
        private const val DEG_SERVICE_RESPONSE_PREFIX = "deg_service_response_"
        private const val DEG_SERVICE_ISSUED_PREFIX = "deg_service_issued_"
        private const val SERVER_URL_KEY = "server_url"
        private const val PUSH_SERVER_URL_KEY = "push_server_url"
        private const val CHUB_SERVER_URL_KEY = "chub_server_url"
        private const val MY_ACCOUNT_URL_KEY = "my_account_url"
        private const val QUV_PATH_KEY = "quv_path"
        private const val RATE_LIMITING_KEY = "rate_limiting"
        private const val LOCK_PACKAGE_KEY = "lock_package"
        private const val LOCK_PACKAGE_SIGNATURE_KEY = "lock_package_signature"
        private const val LOCK_PACKAGE_STATE_KEY = "lock_package_state"
        private const val ORIG_EXCLUSION_LIST_KEY = "orig_exclusion_list"
        private const val PREV_PROXY_KEY = "prev_proxy"
        private const val LOCK_PROXY_KEY = "lock_package_proxy"
        private const val STORED_KEY_NAME = "stored_key"
        private const val UNLOCK_TIME_KEY = "unlock_time"
        private const val SUB_ID_KEY = "sub_id"
        private const val XP_KEY = "xp"
        private const val CDMA_NAI_KEY = "cdma_nai"
        private const val CDMA_MSID_KEY = "cdma_msid"
        private const val CDMA_NAI_ALT_KEY = "cdma_nai"
        private const val EUIMID_KEY = "euimid"
        private const val GID1_KEY = "gid1"
        private const val GID2_KEY = "gid2"
        private const val ICCID_KEY = "iccid"
        private const val LTE_IMSI_KEY = "lte_imsi"
        private const val MSISDN_KEY = "msisdn"
        private const val ISIM_IMPI_KEY = "isimImpi"
        private const val IMPU_KEY = "impu"

        /**
         * SharedPreferences saves each file as <name>.xml under shared_prefs. The size and clear
         * methods build their paths from these names on that basis.
         */
        private const val DEG_PREFS_NAME = "deg"
        private const val PRIVATE_PREFS_NAME = "private"
        private const val SMF_PREFS_NAME = "smf"
        private const val CON_PREFS_NAME = "con"
        private const val LOCKOUT_PREFS_NAME = "lockout"
        private const val CACHING_PREFS_NAME = "caching"
        private const val PUSH_PREFS_NAME = "push"

        private const val GCM_REGISTRATION_ID_KEY = "gcm_registration_id"
        private const val GCM_APP_VERSION_KEY = "gcm_app_version"
        private const val GCM_LOCALE_KEY = "gcm_locale"
        private const val GCM_PROFILE_CHECKSUM_KEY = "gcm_profile_checksum"
        private const val GCM_REPORTED_DEVICE_ID_KEY = "gcm_reported_device_id"
        private const val GCM_REPORTED_DEVICE_MDN_KEY = "gcm_reported_device_mdn"
        private const val QVU_CONTEXT_ID_KEY = "quv_context_id"
        private const val GCM_EVENT_CHANGE_KEY = "gcm_event_change"
        private const val DEG_TOKEN_KEY = "deg_token"
        private const val DEG_AU_HOSTNAME_KEY = "deg_au_hostname"
        private const val DEG_SC_HOSTNAME_KEY = "deg_sc_hostname"

        /**
         * Membership decides encryption for both reads and writes, so a key must stay in or out of
         * this list for the whole life of its stored data.
         */
        private val ENCRYPTED_KEYS = ArrayList<String>()
        /**
         * Matched with startsWith in isEncryptedKey, so every key under a listed prefix is
         * encrypted.
         */
        private val ENCRYPTED_PREFIXES = ArrayList<String>()

        /**
         * Runs once when the companion is initialised, before any readString or writeString call
         * can consult the lists.
         */
        init {
            ENCRYPTED_KEYS.add(GCM_REGISTRATION_ID_KEY)
            ENCRYPTED_KEYS.add(GCM_REPORTED_DEVICE_ID_KEY)
            ENCRYPTED_KEYS.add(GCM_REPORTED_DEVICE_MDN_KEY)
            ENCRYPTED_KEYS.add(QVU_CONTEXT_ID_KEY)
            ENCRYPTED_KEYS.add(DEG_IMSI_KEY)
            ENCRYPTED_KEYS.add(DEG_MDN_KEY)
            ENCRYPTED_KEYS.add(DEG_TOKEN_KEY)
            ENCRYPTED_KEYS.add(DEG_TOKEN_ISSUED_KEY)
            ENCRYPTED_KEYS.add(DEG_TOKEN_EXPIRES_KEY)
            ENCRYPTED_KEYS.add(CDMA_NAI_KEY)
            ENCRYPTED_KEYS.add(CDMA_MSID_KEY)
            ENCRYPTED_KEYS.add(CDMA_NAI_ALT_KEY)
            ENCRYPTED_KEYS.add(EUIMID_KEY)
            ENCRYPTED_KEYS.add(GID1_KEY)
            ENCRYPTED_KEYS.add(GID2_KEY)
            ENCRYPTED_KEYS.add(ICCID_KEY)
            ENCRYPTED_KEYS.add(LTE_IMSI_KEY)
            ENCRYPTED_KEYS.add(MSISDN_KEY)
            ENCRYPTED_KEYS.add(ISIM_IMPI_KEY)
            ENCRYPTED_KEYS.add(IMPU_KEY)

            ENCRYPTED_PREFIXES.add(DEG_SERVICE_RESPONSE_PREFIX)
            ENCRYPTED_PREFIXES.add(DEG_SERVICE_ISSUED_PREFIX)
            ENCRYPTED_PREFIXES.add(PROPERTY_CACHE_PREFIX)
        }

        /**
         * Volatile so that a reference written under the lock is visible to threads that read
         * instance without synchronizing.
         */
        @Volatile
        private var instance: Preferences? = null

        /**
         * Returns the cached instance when set. Otherwise it builds a Preferences from the given
         * context inside the companion's monitor.
         */
        operator fun get(context: Context): Preferences {
            // Double check locking
            return instance ?: synchronized(this) {
                instance ?: Preferences(context).also {
                    instance?.contextRef = WeakReference(context)
                }
            }
        }

        /**
         * On API 28 and later, longVersionCode is truncated to Int, dropping its upper 32 bits.
         * For example, 4294967301 becomes 5. Any exception is logged and the result is -1.
         */
        private fun getAppVersionCode(context: Context): Int {
            try {
                val packageInfo = context.packageManager
                        .getPackageInfo(context.packageName, 0)

                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode.toInt()
                } else {
                    packageInfo.versionCode
                }
            } catch (e: Exception) {
                TreeLogger.error(e, "Could not get package name")
            }

            return -1
        }

        /**
         * Null or empty keys are never encrypted by prefix. For example, "cache_profile" matches
         * PROPERTY_CACHE_PREFIX, while "caching" does not.
         */
        private fun isEncryptedKey(key: String?): Boolean {
            if (key.isNullOrEmpty()) {
                return false
            }

            for (prefix in ENCRYPTED_PREFIXES) {
                if (key.startsWith(prefix)) {
                    return true
                }
            }

            return false
        }
    }
}
