package com.evdaro.ms.smf.device

import android.os.Parcelable
import org.json.JSONObject

/**
 * The result of adding a foreign (non-carrier) device to an account.
 */
interface AddForeignDeviceInfo : Parcelable {
    val reasonCode: Int
    val reasonDescription: String?
    val modelNumber: String?

    fun toJson(): JSONObject
}
