package com.helpers.json.util

import org.json.JSONObject

/**
 * Small lookups on org.json objects.
 */
object JsonUtils {
    /**
     * The first of [keys] that the object holds, as a string; [fallback] when it holds none.
     */
    @JvmStatic
    fun optFirstString(obj: JSONObject, keys: Array<String>, fallback: String): String {
        for (key in keys) {
            if (obj.has(key)) return obj.optString(key)
        }
        return fallback
    }
}
