/*
 * Holds one usage category's seven string fields and moves them between JSON and an Android
 * Parcel. fromJsonObject builds an instance by consuming the known keys of a JSON object and
 * passing whatever remains to parseUndefinedKeys. toJSON writes the same keys back, and toString
 * prints that JSON. The Parcel constructor and writeToParcel must handle the fields in the same
 * order, and CREATOR is the entry the framework uses to rebuild instances.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import logging.TreeLogger
import org.json.JSONException
import org.json.JSONObject

/**
 * The no-argument constructor is private, so instances come only from fromJsonObject or the Parcel
 * constructor reached through CREATOR.
 */
class UsageInfoImpl private constructor() : BaseResponseObject(), UsageInfo {

    override var categoryCode: String? = null
        private set

    override var categoryName: String? = null
        private set

    override var unitOfMeasure: String? = null
        private set

    override var includedUnits: String? = null
        private set

    override var usedUnits: String? = null
        private set

    override var remainingUnits: String? = null
        private set

    override var additionalUsedUnits: String? = null
        private set

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any mismatch would put
     * values into the wrong properties.
     */
    private constructor(parcel: Parcel) : this() {
        categoryCode = parcel.readString()
        categoryName = parcel.readString()
        unitOfMeasure = parcel.readString()
        includedUnits = parcel.readString()
        usedUnits = parcel.readString()
        remainingUnits = parcel.readString()
        additionalUsedUnits = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeString(categoryCode)
        dest?.writeString(categoryName)
        dest?.writeString(unitOfMeasure)
        dest?.writeString(includedUnits)
        dest?.writeString(usedUnits)
        dest?.writeString(remainingUnits)
        dest?.writeString(additionalUsedUnits)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A null property leaves its key out, since JSONObject.put with a null value removes the
     * mapping; if put throws, the error is logged and the object built so far is returned.
     */
    override fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(KEY_CATEGORY_CODE, categoryCode)
            jsonObject.put(KEY_CATEGORY_NAME, categoryName)
            jsonObject.put(KEY_UNIT_OF_MEASURE, unitOfMeasure)
            jsonObject.put(KEY_INCLUDED_UNITS, includedUnits)
            jsonObject.put(KEY_USED_UNITS, usedUnits)
            jsonObject.put(KEY_REMAINING_UNITS, remainingUnits)
            jsonObject.put(KEY_ADDITIONAL_USED_UNITS, additionalUsedUnits)
        } catch (je: JSONException) {
            TreeLogger.error(je, "Failed to create JSON")
        }
        return jsonObject
    }

    override fun toString() = toJSON().toString()

    companion object {

        private const val KEY_CATEGORY_CODE = "categoryCode"
        private const val KEY_CATEGORY_NAME = "categoryName"
        private const val KEY_UNIT_OF_MEASURE = "unitOfMeasure"
        private const val KEY_INCLUDED_UNITS = "includedUnits"
        private const val KEY_USED_UNITS = "usedUnits"
        private const val KEY_REMAINING_UNITS = "remainingUnits"
        private const val KEY_ADDITIONAL_USED_UNITS = "additionalUsedUnits"

        // Removes each known key from the caller's object instead of just reading it, so the
        // argument is changed and parseUndefinedKeys, which must run last, sees only the leftover
        // keys. A missing key gives null, while a value that is not a string makes the cast throw.
        fun fromJsonObject(jsonObject: JSONObject): UsageInfo {
            return UsageInfoImpl().apply {
                categoryCode = jsonObject.remove(KEY_CATEGORY_CODE) as String?
                categoryName = jsonObject.remove(KEY_CATEGORY_NAME) as String?
                unitOfMeasure = jsonObject.remove(KEY_UNIT_OF_MEASURE) as String?
                includedUnits = jsonObject.remove(KEY_INCLUDED_UNITS) as String?
                usedUnits = jsonObject.remove(KEY_USED_UNITS) as String?
                remainingUnits = jsonObject.remove(KEY_REMAINING_UNITS) as String?
                additionalUsedUnits = jsonObject.remove(KEY_ADDITIONAL_USED_UNITS) as String?

                parseUndefinedKeys(jsonObject)
            }
        }

        // @JvmField exposes CREATOR as a static field, which is how the Parcelable framework finds
        // it; newArray returns an array of nulls for the framework to fill.
        @JvmField val CREATOR = object : Parcelable.Creator<UsageInfoImpl> {
            override fun createFromParcel(parcel: Parcel): UsageInfoImpl {
                return UsageInfoImpl(parcel)
            }

            override fun newArray(size: Int): Array<UsageInfoImpl?> {
                return arrayOfNulls(size)
            }
        }
    }
}
