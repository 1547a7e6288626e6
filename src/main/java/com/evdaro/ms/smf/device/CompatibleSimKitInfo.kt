package com.evdaro.ms.smf.device

import android.os.Parcelable
import org.json.JSONObject

/**
 * The SIM kits that fit a device model.
 */
interface CompatibleSimKitInfo : Parcelable {
    val modelNumber: String?
    val simKitList: List<SimKitInfo>?

    fun toJson(): JSONObject
}
