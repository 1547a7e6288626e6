package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

/**
 * The subscriber's price plan.
 */
interface PricePlanInfo : Parcelable {
    val code: String?
    val name: String?

    fun toJSON(): JSONObject
}
