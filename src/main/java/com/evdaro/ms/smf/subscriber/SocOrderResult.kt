package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

/**
 * The result of ordering a SOC (service option code).
 */
interface SocOrderResult : Parcelable {
    val subscriberId: String?
    val socCode: String
    val recurringCharge: String?
    val startDate: String?
    val expirationDate: String?

    fun toJSON(): JSONObject
}
