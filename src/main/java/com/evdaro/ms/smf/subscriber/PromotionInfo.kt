package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

/**
 * A promotion offered to the subscriber, tied to a SOC.
 */
interface PromotionInfo : Parcelable {
    val soc: SocInfo?

    fun toJSON(): JSONObject
}
