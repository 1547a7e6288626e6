package com.valsaro.exceptionhandlersdk.utils

import androidx.annotation.Keep

import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics

/**
 * Sends generic analytics events, each tagged with the event name under the "type" key.
 */
@Keep
object RecordAnalytic {

    /** Schema Named Generic Events */
    enum class GenericEvent {
        SECURE_STORAGE_ERROR,
        NULL_EXCEPTION_CODE_ERROR
    }

    /** Generic event Schema Fields */
    const val KEY_TYPE = "type"

    /** Generate and record event to Generic event schema based on map data */
    @JvmStatic
    fun recordDebugMap(key: GenericEvent, debugInfo: Map<String, String>) {
        val genericEventData = mutableMapOf<String, String>()
        genericEventData[KEY_TYPE] = key.name
        if (debugInfo.isNotEmpty())
            // Keys in debugInfo overwrite the event's own fields, including "type" if it is
            // present.
            genericEventData.putAll(debugInfo)
        TmoAnalytics.genericEvent(genericEventData)
    }
}
