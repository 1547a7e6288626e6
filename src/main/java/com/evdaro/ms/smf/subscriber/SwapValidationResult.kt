package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

/**
 * The result of checking whether a SOC swap is allowed.
 */
interface SwapValidationResult : Parcelable {
    val changedSocs: List<SocInfo>?
    val validationStatus: Boolean
    val validationError: ValidationError?

    fun toJSON(): JSONObject

    /**
     * Why a swap is not allowed.
     */
    interface ValidationError : Parcelable {
        val errorType: Int
        val errorCode: Int
        val errorName: String?
        val errorDescription: String?
        val incompatibleSocs: List<String>?

        fun toJSON(): JSONObject
    }
}
