package com.evdaro.ms.smf.device

import android.os.Parcelable
import org.json.JSONObject

/**
 * One SIM kit that fits a device.
 */
interface SimKitInfo : Parcelable {
    fun getKitModel(): String?

    fun getPartNumber(): String?

    fun getSimPriority(): Int

    fun getSimLetterId(): String?

    fun toJson(): JSONObject
}
