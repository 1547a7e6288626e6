/*
 * Carries a SIM card's ICCID and IMSI. The object is built either from a JSON response via
 * fromJsonObject or from a Parcel via CREATOR. toJSON and writeToParcel emit the same two fields
 * back, and the parcel constructor must read them in the order writeToParcel writes them.
 */
package com.evdaro.ms.smf.device

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import org.json.JSONException
import org.json.JSONObject
import logging.TreeLogger

internal class UiccInfoImpl private constructor(): BaseResponseObject(), UiccInfo {

    private var iccid: String? = null

    private var imsi: String? = null

    /**
     * The read order must match writeToParcel: ICCID first, then IMSI.
     */
    private constructor(parcel: Parcel) : this() {
        this.iccid = parcel.readString()
        this.imsi = parcel.readString()
    }

    override fun getIccid(): String? {
        return iccid
    }

    override fun getImsi(): String? {
        return imsi
    }

    /**
     * Null fields are omitted, because JSONObject.put with a null value removes the key.
     */
    override fun toJSON(): JSONObject {

        val jsonObject = JSONObject()
        try {
            jsonObject.put(iccidKey, getIccid())
            jsonObject.put(imsiKey, getImsi())
        } catch (jsonException: JSONException) {
            TreeLogger.error(jsonException, "Failed to create JSON")
        }

        return jsonObject
    }

    override fun toString(): String = toJSON().toString()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeString(getIccid())
        dest?.writeString(getImsi())
    }

    override fun describeContents(): Int = 0

    companion object {

        private const val iccidKey = "iccid"

        private const val imsiKey = "imsi"

        @JvmField val CREATOR: Parcelable.Creator<UiccInfoImpl> = object : Parcelable.Creator<UiccInfoImpl> {
            override fun createFromParcel(parcel: Parcel): UiccInfoImpl {
                return UiccInfoImpl(parcel)
            }

            override fun newArray(size: Int): Array<UiccInfoImpl?> {
                return arrayOfNulls(size)
            }
        }

        fun fromJsonObject(jsonObject: JSONObject?): UiccInfo? {

            if (jsonObject == null) {
                return null
            }

            val uiccInfo = UiccInfoImpl()

            // The known keys are removed from the input before parseUndefinedKeys runs, so that
            // call sees only the keys this class does not map. As a result, the caller's object is
            // changed.
            uiccInfo.iccid = jsonObject.remove(iccidKey) as String?
            uiccInfo.imsi = jsonObject.remove(imsiKey) as String?

            uiccInfo.parseUndefinedKeys(jsonObject)
            return uiccInfo
        }
    }
}
