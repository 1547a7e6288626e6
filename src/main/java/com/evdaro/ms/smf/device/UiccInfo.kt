package com.evdaro.ms.smf.device

import android.os.Parcelable
import org.json.JSONObject

/**
 * The identity of a SIM card (UICC).
 */
interface UiccInfo : Parcelable {
    fun getIccid(): String?

    fun getImsi(): String?

    fun toJSON(): JSONObject
}
