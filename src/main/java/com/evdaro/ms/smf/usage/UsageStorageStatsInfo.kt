package com.evdaro.ms.smf.usage

import org.json.JSONException
import org.json.JSONObject
import logging.TreeLogger

/** Storage usage stats of a single package, together with the status of the query */
class UsageStorageStatsInfo(val packageName: String, val status: Int, val packageBytes: Long, val packageCacheBytes: Long,
                            val packageDataBytes: Long, val packageBytesTotal: Long) {

    companion object {
        private const val PACKAGE_NAME_KEY = "packageName"
        private const val PACKAGE_BYTES_KEY = "packageBytes"
        private const val PACKAGE_CACHE_BYTES_KEY = "packageCacheBytes"
        private const val PACKAGE_DATA_BYTES_KEY = "packageDataBytes"
        /**
         * The JSON key is "packageTotalBytes" while the property is packageBytesTotal, so
         * consumers must read the key name, not the property name.
         */
        private const val PACKAGE_TOTAL_BYTES_KEY = "packageTotalBytes"
        private const val STATUS_KEY = "status"

        /** returned if no storage information is available */
        const val NO_STORAGE_INFORMATION = -1
        /** returned if the package is not present on the device */
        const val PACKAGE_NOT_INSTALLED = -2
        /** returned if the calling package is not authorized */
        const val CALLING_PACKAGE_NOT_AUTHORIZED = -3
        /** returned if the OS version is not supported */
        const val OS_NOT_SUPPORTED = -4
        /** returned when the stats were retrieved successfully */
        const val SUCCEEDED = 1
    }

    /** Creates JSON format representation of the UsageStorageStatsInfo object */
    fun toJSON(): JSONObject {
        // On a JSONException the partly filled object is still returned, so callers may see only
        // the fields put before the failure.
        val jsonObject = JSONObject()
        try {
            // putOpt skips a null value; the Long and Int fields are never null, so every key
            // after a failure-free run is present.
            jsonObject.putOpt(PACKAGE_NAME_KEY, packageName)
            jsonObject.putOpt(PACKAGE_BYTES_KEY, packageBytes)
            jsonObject.putOpt(PACKAGE_CACHE_BYTES_KEY, packageCacheBytes)
            jsonObject.putOpt(PACKAGE_DATA_BYTES_KEY, packageDataBytes)
            jsonObject.putOpt(PACKAGE_TOTAL_BYTES_KEY, packageBytesTotal)
            jsonObject.putOpt(STATUS_KEY, status)
        }
        catch (e: JSONException) {
            TreeLogger.error(e, "Failed to create JSON")
        }
        return jsonObject
    }

    /**
     * The string form is the JSON text, so it changes whenever a key or field is added to toJSON.
     */
    override fun toString() = toJSON().toString()

}
