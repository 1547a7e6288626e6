package com.evdaro.ms.smf.usage

import logging.TreeLogger
import org.json.JSONException
import org.json.JSONObject

/**
 * Class reports usage of a single target package for a specific interval.
 *
 * The application package name that is returned in this object can be used to identify
 * which app had the usage during the request time.
 * The first (beginTime) and the last (endTime) time stamps for the provided application usage
 * for a specific interval will be part of the response object.
 */
class UsageStatsInfo(
        val packageName: String,
        val status: Int,
        val lastTimeUsed: Long,
        val totalTimeInForeground: Long,
        val firstTimeStamp: Long,
        val lastTimeStamp: Long
) {

    /**
     * These keys are for toJSON only. They differ from the reply keys the manager parses (for
     * example "callingPackageName" and "begintime" there, "packageName" and "firstTimestamp"
     * here), so toJSON output cannot be fed back into that parser.
     */
    companion object {
        private const val PACKAGE_NAME_KEY = "packageName"
        private const val LAST_TIME_USED_KEY = "lastTimeUsed"
        private const val TOTAL_TIME_IN_FOREGROUND_KEY = "totalTimeInForeground"
        private const val FIRST_TIMESTAMP_KEY = "firstTimestamp"
        private const val LAST_TIMESTAMP_KEY = "lastTimestamp"
        private const val STATUS_KEY = "status"

        // Define status flags
        /**
         * Success code that indicates a request was proceeded successfully. 1.
         */
        const val SUCCEEDED = 1
        /**
         * Status code that indicates usage information was unavailable in specific interval is -1.
         */
        const val NO_USAGE_INFORMATION = -1
        /**
         * Status code that indicates package was not installed in this device is -2.
         */
        const val PACKAGE_NOT_INSTALLED = -2
        /**
         * Status Code that indicates calling package is not authorized for the requested action is -3.
         */
        const val CALLING_PACKAGE_NOT_AUTHORIZED = -3
    }

    /**
     * Convert this object to a JSONObject.
     */
    fun toJSON(): JSONObject {
        // On a JSONException the object built so far is returned partly filled rather than null.
        val result = JSONObject()
        try {
            // putOpt skips a null value. Since packageName is non-null String, this key is always
            // written.
            result.putOpt(PACKAGE_NAME_KEY, packageName)
            result.putOpt(LAST_TIME_USED_KEY, lastTimeUsed)
            result.putOpt(TOTAL_TIME_IN_FOREGROUND_KEY, totalTimeInForeground)
            result.putOpt(FIRST_TIMESTAMP_KEY, firstTimeStamp)
            result.putOpt(LAST_TIMESTAMP_KEY, lastTimeStamp)
            result.putOpt(STATUS_KEY, status)
        } catch (jse: JSONException) {
            TreeLogger.error(jse, "Failed to create JSON")
        }
        return result
    }

    /**
     * Convert this object to a JSONObject string.
     *
     * @return JSONObject string format of this object.
     */
    override fun toString(): String = toJSON().toString()
}
