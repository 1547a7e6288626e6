/*
 * Holds a set of device string fields plus an optional paired UiccInfo, filled either from JSON by
 * fromJsonObject or from a Parcel by CREATOR, since both constructors are private. The setters are
 * private too, so the values cannot be changed after they are built. toJSON writes the fields back
 * to JSON, and toString returns that JSON text. writeToParcel and the Parcel constructor must use
 * the same field order, or values land in the wrong fields.
 */
package com.evdaro.ms.smf.device

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * BaseResponseObject supplies parseUndefinedKeys, which fromJsonObject uses to keep any keys it
 * did not read.
 */
class DeviceInfoImpl private constructor() : BaseResponseObject(), DeviceInfo {
    override var defaultBrand: String? = null
        private set
    override var financialEligibilityDate: String? = null
        private set
    override var lockStatus: String? = null
        private set
    override var meid: String? = null
        private set
    override var modelName: String? = null
        private set
    override var msl: String? = null
        private set
    override var pairedUicc: UiccInfo? = null
        private set
    override var sku: String? = null
        private set
    override var equipmentStatus: String? = null
        private set
    override var imei: String? = null
        private set

    /**
     * On Android's org.json, putting a null value removes the key, so null fields are left out of
     * the result rather than written as JSON null.
     */
    override fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(DEFAULT_BRAND_KEY, defaultBrand)
            jsonObject.put(FINANCIAL_ELIGIBILITY_DATE_KEY, financialEligibilityDate)
            jsonObject.put(LOCK_STATUS_KEY, lockStatus)
            // The JSON key for equipmentStatus is "deviceStatus", and fromJsonObject reads it back
            // under the same key.
            jsonObject.put(DEVICE_STATUS_KEY, equipmentStatus)
            jsonObject.put(MEID_KEY, meid)
            jsonObject.put(MODEL_NAME_KEY, modelName)
            jsonObject.put(MSL_KEY, msl)
            // The paired UICC is stored as a nested object, or left out when pairedUicc is null.
            jsonObject.put(PAIRED_UICC_KEY, pairedUicc?.toJSON())
            jsonObject.put(SKU_KEY, sku)
            jsonObject.put(IMEI_KEY, imei)
        } catch (e: JSONException) {
            // If a put fails, the error is only logged, and the object is returned with whatever
            // fields were added before the failure.
            Timber.d(e, "Failed to create JSON")
        }
        return jsonObject
    }

    override fun toString(): String {
        return toJSON().toString()
    }

    /**
     * The reads must follow writeToParcel's order exactly: defaultBrand, financialEligibilityDate,
     * lockStatus, meid, modelName, msl, pairedUicc, sku, equipmentStatus, imei.
     */
    private constructor(parcel: Parcel) : this() {
        defaultBrand = parcel.readString()
        financialEligibilityDate = parcel.readString()
        lockStatus = parcel.readString()
        meid = parcel.readString()
        modelName = parcel.readString()
        msl = parcel.readString()
        // UiccInfo's class loader is passed so the nested Parcelable can be rebuilt.
        pairedUicc = parcel.readParcelable(UiccInfo::class.java.classLoader)
        sku = parcel.readString()
        equipmentStatus = parcel.readString()
        imei = parcel.readString()
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeString(defaultBrand)
        dest?.writeString(financialEligibilityDate)
        dest?.writeString(lockStatus)
        dest?.writeString(meid)
        dest?.writeString(modelName)
        dest?.writeString(msl)
        dest?.writeParcelable(pairedUicc, flags)
        dest?.writeString(sku)
        dest?.writeString(equipmentStatus)
        dest?.writeString(imei)
    }

    companion object {

        private const val DEFAULT_BRAND_KEY = "defaultBrand"
        private const val FINANCIAL_ELIGIBILITY_DATE_KEY = "financialEligibilityDate"
        private const val LOCK_STATUS_KEY = "lockStatus"
        private const val MEID_KEY = "meid"
        private const val MODEL_NAME_KEY = "modelName"
        private const val MSL_KEY = "msl"
        private const val PAIRED_UICC_KEY = "pairedUicc"
        private const val SKU_KEY = "sku"
        private const val DEVICE_STATUS_KEY = "deviceStatus"
        private const val IMEI_KEY = "imei"

        @JvmField
        val CREATOR: Parcelable.Creator<DeviceInfoImpl> = object : Parcelable.Creator<DeviceInfoImpl> {
            override fun createFromParcel(parcel: Parcel): DeviceInfoImpl {
                return DeviceInfoImpl(parcel)
            }

            override fun newArray(size: Int): Array<DeviceInfoImpl?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Returns null for null input. Because it uses remove, it takes each known key out of the
         * caller's JSONObject, so only the unknown keys are left for parseUndefinedKeys.
         */
        fun fromJsonObject(jsonObject: JSONObject?): DeviceInfo? {
            if (jsonObject == null) {
                return null
            }

            val deviceInfo = DeviceInfoImpl()
            // remove returns null for a missing key, which leaves the field null. A value of
            // another type makes the cast throw.
            deviceInfo.defaultBrand = jsonObject.remove(DEFAULT_BRAND_KEY) as String?
            deviceInfo.financialEligibilityDate =
                jsonObject.remove(FINANCIAL_ELIGIBILITY_DATE_KEY) as String?
            deviceInfo.lockStatus = jsonObject.remove(LOCK_STATUS_KEY) as String?
            deviceInfo.meid = jsonObject.remove(MEID_KEY) as String?
            deviceInfo.modelName = jsonObject.remove(MODEL_NAME_KEY) as String?
            deviceInfo.msl = jsonObject.remove(MSL_KEY) as String?
            deviceInfo.sku = jsonObject.remove(SKU_KEY) as String?
            deviceInfo.pairedUicc =
                UiccInfoImpl.fromJsonObject(jsonObject.remove(PAIRED_UICC_KEY) as JSONObject?)
            deviceInfo.equipmentStatus = jsonObject.remove(DEVICE_STATUS_KEY) as String?
            deviceInfo.imei = jsonObject.remove(IMEI_KEY) as String?
            // Keys not consumed above are kept as undefined keys
            deviceInfo.parseUndefinedKeys(jsonObject)
            return deviceInfo
        }
    }
}
