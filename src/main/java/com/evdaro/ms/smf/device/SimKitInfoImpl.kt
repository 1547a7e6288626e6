/*
 * Holds one SIM kit's model, part number, priority and letter id. The object is filled either from
 * a JSON response through fromJsonObject or from a Parcel through CREATOR, since both constructors
 * are private. toJson and writeToParcel turn the same four fields back into JSON and parcel form,
 * so the parcel read and write order must stay in step.
 */
package com.evdaro.ms.smf.device

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import org.json.JSONException
import org.json.JSONObject
import logging.TreeLogger

internal class SimKitInfoImpl private constructor() : BaseResponseObject(), SimKitInfo {
    private var kitModel: String? = null

    private var partNumber: String? = null

    private var priority: Int = 0

    private var letterId: String? = null

    /**
     * Reads the fields in exactly the order writeToParcel writes them: kit model, part number,
     * priority, letter id. Reordering either side shifts values into the wrong fields.
     */
    private constructor(parcel: Parcel) : this() {
        this.kitModel = parcel.readString()
        this.partNumber = parcel.readString()
        this.priority = parcel.readInt()
        this.letterId = parcel.readString()
    }

    override fun getKitModel(): String? {
        return kitModel
    }

    override fun getPartNumber(): String? {
        return partNumber
    }

    override fun getSimPriority(): Int {
        return priority
    }

    override fun getSimLetterId(): String? {
        return letterId
    }

    /**
     * A null field is left out of the result, because putting a null value into a JSONObject
     * removes that key instead of storing JSON null.
     */
    override fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(kitModelKey, getKitModel())
            jsonObject.put(partNumberKey, getPartNumber())
            jsonObject.put(priorityKey, getSimPriority())
            jsonObject.put(letterIdKey, getSimLetterId())
        } catch (e: JSONException) {
            TreeLogger.error(e, "Failed to create JSON")
        }

        return jsonObject
    }

    override fun toString(): String = toJson().toString()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeString(getKitModel())
        dest?.writeString(getPartNumber())
        dest?.writeInt(getSimPriority())
        dest?.writeString(getSimLetterId())
    }

    override fun describeContents(): Int = 0

    //FIXME - check for null values
    companion object {

        private const val kitModelKey = "simKitModel"

        private const val partNumberKey = "simPartNumber"

        private const val priorityKey = "simPriority"

        private const val letterIdKey = "simLetterId"

        @JvmField val CREATOR: Parcelable.Creator<SimKitInfoImpl> = object : Parcelable.Creator<SimKitInfoImpl> {
            override fun createFromParcel(parcel: Parcel): SimKitInfoImpl {
                return SimKitInfoImpl(parcel)
            }

            override fun newArray(size: Int): Array<SimKitInfoImpl?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Takes each known key out of the given object with remove, so the caller's JSONObject no
         * longer holds them afterwards.
         */
        fun fromJsonObject(jsonObject: JSONObject?): SimKitInfo? {

            if (jsonObject == null) {
                return null
            }

            val simKit = SimKitInfoImpl()

            // Priority accepts either a number or a numeric string, since it goes through toString
            // before parsing: 2 and "2" both become 2. A missing key falls back to "0", which
            // gives 0.
            simKit.kitModel = jsonObject.remove(kitModelKey) as String?
            simKit.partNumber = jsonObject.remove(partNumberKey) as String?
            simKit.priority = Integer.parseInt(jsonObject.remove(priorityKey)?.toString() ?: "0")
            simKit.letterId = jsonObject.remove(letterIdKey) as String?

            return simKit
        }
    }
}
