/*
 * Holds the one SocInfo taken from the "soc" key of a promotion response and carries it back out
 * as JSON or through an Android Parcel. fromJsonObject removes that key from the caller's object,
 * so the object then passed to parseUndefinedKeys no longer holds it.
 */
package com.evdaro.ms.smf.subscriber

import logging.TreeLogger
import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import org.json.JSONException
import org.json.JSONObject

class PromotionInfoImpl private constructor() : BaseResponseObject(), PromotionInfo {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<PromotionInfoImpl> =
            object : Parcelable.Creator<PromotionInfoImpl> {

                override fun createFromParcel(parcel: Parcel): PromotionInfoImpl {
                    return PromotionInfoImpl(parcel)
                }

                override fun newArray(size: Int): Array<PromotionInfoImpl?> {
                    return arrayOfNulls(size)
                }

            }

        private const val socKey = "soc"

        fun fromJsonObject(jsonObject: JSONObject): PromotionInfoImpl {

            val impl = PromotionInfoImpl()

            // A present soc value that is not a JSON object makes this cast throw
            // ClassCastException.
            val socJson = jsonObject.remove(socKey) as JSONObject?
            impl.soc = SocInfoImpl.fromJsonObject(socJson)

            impl.parseUndefinedKeys(jsonObject)
            return impl
        }
    }

    /**
     * @return The SOC object contains information related to the user's promotion.
     */
    override var soc: SocInfo? = null
        private set


    override fun toJSON(): JSONObject {

        val json = JSONObject()
        try {
            // With no soc, put with null removes the key, so the result is an empty object.
            json.put(socKey, soc?.toJSON())
        } catch (e: JSONException) {
            TreeLogger.error(e, "Failed to create JSON")
        }

        return json

    }

    override fun toString(): String {
        return toJSON().toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    // region *** Parcelable Implementation ***
    constructor(parcel: Parcel) : this() {
        // This reads back the single nested parcelable written by writeToParcel, finding its
        // CREATOR through SocInfo's class loader.
        soc = parcel.readParcelable(SocInfo::class.java.classLoader)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeParcelable(soc, flags)
    }
    // endregion
}
