package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

/**
 * Usage not billed yet, for one period.
 */
interface UnbilledUsageInfo : Parcelable {
    val startDate: String?
    val endDate: String?
    val usageInfoList: List<UsageInfo>?

    fun toJSON(): JSONObject
}
