/*
 * Holds a company indicator and sub-brand code parsed from a response, and moves them between JSON
 * and Android parcels. fromJsonObject returns null for a null input; otherwise it removes both
 * known keys from the given object and passes the rest to parseUndefinedKeys. toJSON and toString
 * give the JSON form. writeToParcel and the parcel constructor must keep the same order: indicator
 * first, then sub-brand code.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * @suppress
 */
class CompanyInfoImpl private constructor() : BaseResponseObject(), CompanyInfo, Parcelable {
    /**
     * @suppress
     */
    override var companyIndicator: String? = null
        private set
    /**
     * @suppress
     */
    override var subBrandCode: String? = null
        private set

    /**
     * @suppress
     */
    override fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        // Both puts share one try, so if the first throws, the second is skipped and the logged
        // error leaves a partial object; a null field is simply absent from the output.
        try {
            jsonObject.put(TAG_COMPANY_INDICATOR, companyIndicator)
            jsonObject.put(TAG_SUB_BRAND_CODE, subBrandCode)
        } catch (e: JSONException) {
            Timber.d(e, "failed to create JSON")
        }
        return jsonObject
    }

    /**
     * @suppress
     */
    override fun toString(): String {
        return toJSON().toString()
    }

    /**
     * @suppress
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * @suppress
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeString(companyIndicator)
        dest?.writeString(subBrandCode)
    }

    /**
     * Reads in the order writeToParcel wrote; swapping either side would put each value into the
     * other field.
     */
    private constructor(parcel: Parcel) : this() {
        companyIndicator = parcel.readString()
        subBrandCode = parcel.readString()
    }

    companion object {

        fun fromJsonObject(jsonObject: JSONObject?): CompanyInfo? {
            if (jsonObject == null) return null

            val companyInfoImpl = CompanyInfoImpl()

            // The cast to String? accepts a missing key as null, but a value of another JSON type
            // fails the cast.
            companyInfoImpl.companyIndicator = jsonObject.remove(TAG_COMPANY_INDICATOR) as String?
            companyInfoImpl.subBrandCode = jsonObject.remove(TAG_SUB_BRAND_CODE) as String?

            companyInfoImpl.parseUndefinedKeys(jsonObject)

            return companyInfoImpl
        }

        /**
         * @suppress
         */
        const val TAG_COMPANY_INDICATOR = "companyIndicator"
        /**
         * @suppress
         */
        const val TAG_SUB_BRAND_CODE = "subBrandCode"
        /**
         * @suppress
         */
        @JvmField
        val CREATOR: Parcelable.Creator<CompanyInfoImpl> = object : Parcelable.Creator<CompanyInfoImpl> {
            override fun createFromParcel(parcel: Parcel): CompanyInfoImpl {
                return CompanyInfoImpl(parcel)
            }

            override fun newArray(size: Int): Array<CompanyInfoImpl?> {
                return arrayOfNulls(size)
            }
        }
    }
}
