/*
 * Converts a date range and an optional list of UsageInfo from a JSONObject and to and from an
 * Android Parcel, and back out to JSON through toJSON. fromJsonObject removes the keys it reads
 * and hands what remains to parseUndefinedKeys, and the Parcel constructor reads the three values
 * in the order writeToParcel writes them.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

internal class UnbilledUsageInfoImpl private constructor() : BaseResponseObject(), UnbilledUsageInfo {
    private constructor(`in`: Parcel) : this() {
        startDate = `in`.readString()
        endDate = `in`.readString()
        // A null list written by writeList reads back as null; the cast to ArrayList of UsageInfo
        // is unchecked.
        usageInfoList = `in`.readArrayList(UsageInfo::class.java.classLoader) as ArrayList<UsageInfo>?
    }

    override var startDate: String? = null
        private set

    override var endDate: String? = null
        private set

    override var usageInfoList: List<UsageInfo>? = null
        private set

    override fun toJSON(): JSONObject {
        val ret = JSONObject()

        try {
            ret.put(START_DATE_KEY, startDate)
            ret.put(END_DATE_KEY, endDate)

            // Without a list the usage key is left out; otherwise each UsageInfo is serialized by
            // its own toJSON in order.
            val usageList = usageInfoList
            if (usageList != null) {
                val jsonList = JSONArray()
                for (usageInfo in usageList) {
                    val jsonObject = usageInfo.toJSON()
                    jsonList.put(jsonObject)
                }
                ret.put(USAGE_KEY, jsonList)
            }
        } catch (ex: JSONException) {
            Timber.d(ex, "Failed to create JSON")
        }

        return ret
    }

    override fun toString(): String {
        return toJSON().toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (dest != null) {
            dest.writeString(startDate)
        }

        if (dest != null) {
            dest.writeString(endDate)
        }

        if (dest != null) {
            dest.writeList(usageInfoList)
        }
    }

    companion object {
        private const val START_DATE_KEY = "startDate"
        private const val END_DATE_KEY = "endDate"
        private const val USAGE_KEY = "usage"

        @JvmField
        val CREATOR = object : Parcelable.Creator<UnbilledUsageInfoImpl> {
            override fun createFromParcel(parcel: Parcel): UnbilledUsageInfoImpl {
                return UnbilledUsageInfoImpl(parcel)
            }

            override fun newArray(size: Int): Array<UnbilledUsageInfoImpl?> {
                return arrayOfNulls(size)
            }
        }

        fun fromJsonObject(jsonObject: JSONObject): UnbilledUsageInfo {
            val ret = UnbilledUsageInfoImpl()
            // A missing key leaves the date null, while a non-string value makes the cast throw.
            ret.startDate = jsonObject.remove(START_DATE_KEY) as String?
            ret.endDate = jsonObject.remove(END_DATE_KEY) as String?

            val usageArray = jsonObject.remove(USAGE_KEY) as JSONArray?
            if (usageArray != null) {
                // An empty usage array yields an empty list, while a missing key leaves
                // usageInfoList null.
                val usageInfos = ArrayList<UsageInfo>()
                var i = 0
                val arrayLength = usageArray.length()
                if (i < arrayLength) {
                    do {
                        // optJSONObject returns null for an element that is not an object, and
                        // that null is passed on to UsageInfoImpl.fromJsonObject instead of
                        // raising an error here.
                        val itemObject = usageArray.optJSONObject(i)
                        usageInfos.add(UsageInfoImpl.fromJsonObject(itemObject))
                    } while ((++i) < arrayLength)
                }
                ret.usageInfoList = usageInfos
            }

            ret.parseUndefinedKeys(jsonObject)
            return ret
        }
    }
}
