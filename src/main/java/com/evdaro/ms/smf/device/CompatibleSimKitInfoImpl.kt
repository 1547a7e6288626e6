/*
 * Holds a model number and the SIM kits compatible with it. It is filled from JSON by
 * fromJsonObject, which delegates each list entry to SimKitInfoImpl.fromJsonObject. toJson
 * rebuilds the JSON by calling each kit's toJson. As a Parcelable, the list travels through
 * writeList and readList, so SimKitInfo entries must themselves be parcelable.
 */
package com.evdaro.ms.smf.device

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Implementation [CompatibleSimKitInfo].
 */
internal class CompatibleSimKitInfoImpl private constructor() : BaseResponseObject(), CompatibleSimKitInfo {
    companion object {
        private const val KEY_MODEL_NUMBER = "modelNumber"
        private const val KEY_SIM_KIT_LIST = "simKitList"

        @JvmField
        val CREATOR = object : Parcelable.Creator<CompatibleSimKitInfoImpl> {
            override fun createFromParcel(parcel: Parcel): CompatibleSimKitInfoImpl {
                return CompatibleSimKitInfoImpl(parcel)
            }

            override fun newArray(size: Int): Array<CompatibleSimKitInfoImpl?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Removes the keys it reads from the passed object. A null object yields null, while an
         * object missing both keys yields an instance with both fields null.
         */
        fun fromJsonObject(jsonObject: JSONObject?): CompatibleSimKitInfo? {
            jsonObject ?: return null
            val info = CompatibleSimKitInfoImpl()
            info.modelNumber = jsonObject.remove(KEY_MODEL_NUMBER) as String?

            val jsonSimKitList = jsonObject.remove(KEY_SIM_KIT_LIST) as JSONArray?

            if (jsonSimKitList != null) {
                val simKitList = ArrayList<SimKitInfo>()
                var i = 0
                val length = jsonSimKitList.length()
                // The length check guards the do-while, which would otherwise run once and read
                // index 0 of an empty array.
                if (length > 0) do {
                    // optJSONObject gives null for entries that are not objects. Any entry for
                    // which fromJsonObject returns null is dropped. So a three-entry array with
                    // one bad entry gives a two-item list.
                    val simKitInfo = SimKitInfoImpl.fromJsonObject(jsonSimKitList.optJSONObject(i++))
                    if (simKitInfo != null) {
                        simKitList.add(simKitInfo)
                    }
                } while (i < length)
                // Set only when the key was present. An absent list stays null, while an empty
                // array becomes an empty list.
                info.simKitList = simKitList
            }

            return info
        }
    }

    override var modelNumber: String? = null
        private set

    override var simKitList: List<SimKitInfo>? = null
        private set

    override fun toString(): String {
        return toJson().toString()
    }

    override fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put(KEY_MODEL_NUMBER, modelNumber)
            val jsonSimKitList = simKitList
            // The simKitList key is written only when the list is non-null. A null list is omitted
            // rather than written as an empty array.
            if (jsonSimKitList != null) {
                val simKitListJSON = JSONArray()
                jsonSimKitList.forEach { simKitListJSON.put(it.toJson()) }
                json.put(KEY_SIM_KIT_LIST, simKitListJSON)
            }
        } catch (e: JSONException) {
            Timber.d(e, "Failed to create JSON")
        }

        return json
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The model number is written first and then the list. The parcel constructor reads them in
     * this order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeString(modelNumber)
        dest?.writeList(simKitList)
    }

    private constructor(parcel: Parcel) : this() {
        modelNumber = parcel.readString()
        // The class loader of SimKitInfo is passed so parcelled kit objects can be recreated. The
        // result is always a non-null list, possibly empty.
        simKitList = ArrayList<SimKitInfo>().also { parcel.readList(it, SimKitInfo::class.java.classLoader) }
    }
}
