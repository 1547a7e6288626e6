/*
 * Holds the reason code, reason description and model number returned for a foreign-device add
 * request. It can be built three ways: from a JSON response through fromJsonObject, back into JSON
 * through toJson, or across processes as a Parcelable. The parcel writer and the parcel
 * constructor must keep the same field order.
 */
package com.evdaro.ms.smf.device

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Implementation of [AddForeignDeviceInfo].
 */
internal class AddForeignDeviceInfoImpl private constructor() : BaseResponseObject(), AddForeignDeviceInfo {
    companion object {
        private const val KEY_REASON_CODE = "reasonCode"
        private const val KEY_REASON_DESCRIPTION = "reasonDescription"
        private const val KEY_MODEL_NUMBER = "modelNumber"

        @JvmField
        val CREATOR = object : Parcelable.Creator<AddForeignDeviceInfoImpl> {
            override fun createFromParcel(parcel: Parcel): AddForeignDeviceInfoImpl {
                return AddForeignDeviceInfoImpl(parcel)
            }

            override fun newArray(size: Int): Array<AddForeignDeviceInfoImpl?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Consumes keys from the given object. remove() deletes each key it reads, so the caller's
         * JSONObject loses them.
         */
        fun fromJsonObject(jsonObject: JSONObject?): AddForeignDeviceInfo? {
            jsonObject ?: return null
            val info = AddForeignDeviceInfoImpl()
            // The reason code must arrive as a numeric string, such as "12", which becomes 12. A
            // missing key defaults to "0", which becomes 0. A non-string value fails the cast, and
            // non-numeric text fails toInt.
            info.reasonCode = (jsonObject.remove(KEY_REASON_CODE) as String? ?: "0").toInt()
            info.reasonDescription = jsonObject.remove(KEY_REASON_DESCRIPTION) as String?
            info.modelNumber = jsonObject.remove(KEY_MODEL_NUMBER) as String?
            return info
        }
    }

    override var reasonCode = 0
        private set

    override var reasonDescription: String? = null
        private set

    override var modelNumber: String? = null
        private set

    /**
     * Builds a fresh object on each call. The reason code is written as a number, not the string
     * form fromJsonObject reads.
     */
    override fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put(KEY_REASON_CODE, reasonCode)
            json.put(KEY_REASON_DESCRIPTION, reasonDescription)
            json.put(KEY_MODEL_NUMBER, modelNumber)
        } catch (e: JSONException) {
            Timber.d(e, "Failed to create JSON")
        }
        return json
    }

    override fun toString(): String {
        return toJson().toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order is int, then string, then string. The parcel constructor reads in the same order,
     * so both must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeInt(reasonCode)
        dest?.writeString(reasonDescription)
        dest?.writeString(modelNumber)
    }

    /**
     * Used only by CREATOR. It restores the fields in writeToParcel's order.
     */
    private constructor(parcel: Parcel) : this() {
        reasonCode = parcel.readInt()
        reasonDescription = parcel.readString()
        modelNumber = parcel.readString()
    }

}
