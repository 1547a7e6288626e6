/*
 * Carries a price plan's code and name, and only fromJsonObject or the parcel CREATOR can build it
 * because both constructors are private. Parsing removes the two known keys from the JSONObject it
 * is given and passes the rest to parseUndefinedKeys. toJSON, toString and the parcel methods
 * write the same two fields back out.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import logging.TreeLogger
import org.json.JSONException
import org.json.JSONObject

/**
 * Implementation class for [PricePlanInfo].
 *
 * @see PricePlanInfo
 */
internal class PricePlanInfoImpl private constructor() : BaseResponseObject(),
    PricePlanInfo {

    override var code: String? = null
        private set

    override var name: String? = null
        private set

    /**
     * A JSONException is logged and the partly built object is returned; a null code or name is
     * left out of the result.
     */
    override fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(KEY_CODE, code)
            jsonObject.put(KEY_NAME, name)
        } catch (e: JSONException) {
            TreeLogger.error(e, "Failed to create JSON")
        }

        return jsonObject
    }

    override fun toString(): String {
        return toJSON().toString()
    }

    /**
     * @hide
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The code is written before the name, and the parcel constructor must read them in this
        // same order.
        dest?.writeString(code)
        dest?.writeString(name)
    }

    /**
     * @hide
     */
    override fun describeContents() = 0

    companion object {

        private const val KEY_CODE                       = "code"

        private const val KEY_NAME                       = "name"

        @JvmField
        val CREATOR = object : Parcelable.Creator<PricePlanInfoImpl> {
            override fun createFromParcel(source: Parcel): PricePlanInfoImpl {
                return PricePlanInfoImpl(source)
            }

            override fun newArray(size: Int): Array<PricePlanInfoImpl?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * A null input gives null rather than an empty instance, and a code or name that is not a
         * string throws ClassCastException at its cast.
         */
        fun fromJsonObject(jsonObject: JSONObject?): PricePlanInfo? {
            if (jsonObject == null) {
                return null
            }

            val PricePlanInfoImpl = PricePlanInfoImpl()
            PricePlanInfoImpl.code = jsonObject.remove(KEY_CODE) as String?
            PricePlanInfoImpl.name = jsonObject.remove(KEY_NAME) as String?
            PricePlanInfoImpl.parseUndefinedKeys(jsonObject)

            return PricePlanInfoImpl

        }
    }

    /**
     * @hide
     */
    private constructor(source: Parcel) : this() {
        code = source.readString()
        name = source.readString()
    }
}
