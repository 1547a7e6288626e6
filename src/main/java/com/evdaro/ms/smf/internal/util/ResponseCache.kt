package com.evdaro.ms.smf.internal.util

import com.evdaro.ms.smf.PublicPreferences
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Stores a response under the key for ttl seconds.
 */
fun cacheIfNecessary(key: String, response: JSONObject, ttl: Int, preferences: PublicPreferences) {
    if (ttl <= 0) return
    preferences.setCachedResponse(key, Date(System.currentTimeMillis() + ttl * 1000L), response)
}

/**
 * The response cached under the key while it has not expired; an expired entry is removed.
 */
fun retrieveCacheIfAvailable(key: String, preferences: PublicPreferences): JSONObject? {
    val cached = preferences.getCachedResponse(key) ?: return null
    val expiry = try {
        SimpleDateFormat(PublicPreferences.DATE_FORMAT, Locale.US).parse(cached.optString("expiry_time"))
    } catch (e: ParseException) {
        null
    }
    if (expiry == null || !Date().before(expiry)) {
        preferences.setCachedResponse(key, null, null)
        return null
    }
    return cached.optJSONObject("response")
}
