/*
 * Holds a subscriber record's fourteen values, including nested device, price plan and UICC
 * objects, and converts it between a parsed JSONObject, a JSONObject built by toJSON, and an
 * Android Parcel. fromJsonObject removes each known key from the given object as it reads it, so
 * the object it finally passes to parseUndefinedKeys holds only unrecognized keys. The Parcel
 * constructor and writeToParcel must agree on order and type for all fourteen values, so a new
 * field has to be added to both. Nested objects are delegated to their own types in every
 * conversion.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import com.evdaro.ms.smf.device.DeviceInfo
import com.evdaro.ms.smf.device.DeviceInfoImpl
import com.evdaro.ms.smf.device.UiccInfo
import com.evdaro.ms.smf.device.UiccInfoImpl
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Both constructors are private, so instances come only from fromJsonObject or from CREATOR when a
 * Parcel is read, and the private setters let only this class change a field.
 */
internal class SubscriberInfoImpl private constructor() : BaseResponseObject(), SubscriberInfo {
    /**
     * Reads the values in exactly the order writeToParcel writes them; a Parcel carries no field
     * names, so any mismatch would shift every later value into the wrong property.
     */
    private constructor(`in`: Parcel) : this() {
        subscriberId = `in`.readString()
        status = `in`.readString()
        accountStatus = `in`.readString()
        brand = `in`.readString()
        mdn = `in`.readString()
        nai = `in`.readString()
        vbsId = `in`.readString()
        // The class loader lets readParcelable instantiate whatever concrete class writeParcelable
        // recorded, and a null that was written reads back as null.
        deviceInfo = `in`.readParcelable<DeviceInfo>(DeviceInfo::class.java.classLoader)
        pricePlanInfo = `in`.readParcelable<PricePlanInfo>(PricePlanInfo::class.java.classLoader)
        // writeToParcel stores the flag as 1 or 0, so any nonzero int decodes to true.
        isAccountInterrupted = `in`.readInt() != 0
        accountType = `in`.readString()
        accountSubtype = `in`.readString()
        lifelineExpirationDate = `in`.readString()
        uiccInfo = `in`.readParcelable<UiccInfo>(UiccInfo::class.java.classLoader)
    }

    override var uiccInfo: UiccInfo? = null
        private set

    override var subscriberId: String? = null
        private set

    override var status: String? = null
        private set

    override var accountStatus: String? = null
        private set

    override var brand: String? = null
        private set

    override var mdn: String? = null
        private set

    override var nai: String? = null
        private set

    override var vbsId: String? = null
        private set

    override var deviceInfo: DeviceInfo? = null
        private set

    override var pricePlanInfo: PricePlanInfo? = null
        private set

    /**
     * Stays false when fromJsonObject finds no accountInterrupted key, because that assignment is
     * guarded by has.
     */
    override var isAccountInterrupted: Boolean = false
        private set

    override var accountType: String? = null
        private set

    override var accountSubtype: String? = null
        private set

    override var lifelineExpirationDate: String? = null
        private set

    /**
     * In Android's org.json a put with a null value removes the key, so null fields and absent
     * nested objects are left out of the result rather than written as JSON null.
     */
    override fun toJSON(): JSONObject {
        val ret = JSONObject()

        try {
            ret.put(SUBSCRIBER_ID_KEY, subscriberId)
            ret.put(BRAND_KEY, brand)
            ret.put(ACCOUNT_STATUS_KEY, accountStatus)
            ret.put(ACCOUNT_TYPE_KEY, accountType)
            ret.put(ACCOUNT_SUBTYPE_KEY, accountSubtype)
            ret.put(LIFELINE_EXPIRATION_DATE_KEY, lifelineExpirationDate)
            ret.put(ACCOUNT_INTERRUPTED_KEY, isAccountInterrupted)
            ret.put(STATUS_KEY, status)
            ret.put(MDN_KEY, mdn)
            ret.put(NAI_KEY, nai)
            ret.put(VBS_ID_KEY, vbsId)
            ret.put(DEVICE_KEY, deviceInfo?.toJSON())
            ret.put(UICC_KEY, uiccInfo?.toJSON())
            ret.put(PRICE_PLAN_KEY, pricePlanInfo?.toJSON())
        } catch (ex: JSONException) {
            // On failure the puts already made are kept, the remaining ones are skipped, and the
            // partly filled object is still returned.
            Timber.d(ex, "Failed to create JSON")
        }

        return ret
    }

    override fun toString(): String {
        return toJSON().toString()
    }

    /**
     * Returns 0 because no file descriptors are written to the Parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The boolean goes out as an int, and nested values are written through writeParcelable, which
     * also records their concrete class for the reader.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (dest != null) {
            dest.writeString(subscriberId)
        }

        if (dest != null) {
            dest.writeString(status)
        }

        if (dest != null) {
            dest.writeString(accountStatus)
        }

        if (dest != null) {
            dest.writeString(brand)
        }

        if (dest != null) {
            dest.writeString(mdn)
        }

        if (dest != null) {
            dest.writeString(nai)
        }

        if (dest != null) {
            dest.writeString(vbsId)
        }

        if (dest != null) {
            dest.writeParcelable(deviceInfo, flags)
        }

        if (dest != null) {
            dest.writeParcelable(pricePlanInfo, flags)
        }

        if (dest != null) {
            dest.writeInt(if (isAccountInterrupted) 1 else 0)
        }

        if (dest != null) {
            dest.writeString(accountType)
        }

        if (dest != null) {
            dest.writeString(accountSubtype)
        }

        if (dest != null) {
            dest.writeString(lifelineExpirationDate)
        }

        if (dest != null) {
            dest.writeParcelable(uiccInfo, flags)
        }
    }

    companion object {
        private const val ACCOUNT_TYPE_KEY = "accountType"
        private const val ACCOUNT_SUBTYPE_KEY = "accountSubtype"
        private const val LIFELINE_EXPIRATION_DATE_KEY = "lifelineExpirationDate"
        private const val ACCOUNT_STATUS_KEY = "accountStatus"
        private const val BRAND_KEY = "brand"
        private const val MDN_KEY = "mdn"
        private const val NAI_KEY = "nai"
        private const val STATUS_KEY = "status"
        private const val SUBSCRIBER_ID_KEY = "subscriberId"
        private const val DEVICE_KEY = "device"
        private const val PRICE_PLAN_KEY = "pricePlan"
        private const val UICC_KEY = "uicc"
        private const val VBS_ID_KEY = "vbsId"
        private const val ACCOUNT_INTERRUPTED_KEY = "accountInterrupted"

        @JvmField
        val CREATOR = object : Parcelable.Creator<SubscriberInfoImpl> {
            override fun createFromParcel(parcel: Parcel): SubscriberInfoImpl {
                return SubscriberInfoImpl(parcel)
            }

            override fun newArray(size: Int): Array<SubscriberInfoImpl?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Consumes the known keys of the caller's JSONObject through remove, so the object passed
         * in is changed by this call.
         */
        fun fromJsonObject(jsonObject: JSONObject): SubscriberInfo {
            val subscriberInfo = SubscriberInfoImpl()

            // remove returns null for a missing key, which the nullable casts accept; a value of
            // another type, including JSON null, makes the cast throw ClassCastException.
            subscriberInfo.accountStatus = jsonObject.remove(ACCOUNT_STATUS_KEY) as String?
            subscriberInfo.brand = jsonObject.remove(BRAND_KEY) as String?
            subscriberInfo.status = jsonObject.remove(STATUS_KEY) as String?
            subscriberInfo.subscriberId = jsonObject.remove(SUBSCRIBER_ID_KEY) as String?
            if (jsonObject.has(ACCOUNT_INTERRUPTED_KEY)) subscriberInfo.isAccountInterrupted = jsonObject.remove(ACCOUNT_INTERRUPTED_KEY) as Boolean
            subscriberInfo.mdn = jsonObject.remove(MDN_KEY) as String?
            subscriberInfo.nai = jsonObject.remove(NAI_KEY) as String?

            subscriberInfo.deviceInfo = DeviceInfoImpl.fromJsonObject(jsonObject.remove(DEVICE_KEY) as JSONObject?)
            // Nested objects go to their own fromJsonObject, which receives null when the key is
            // absent.
            subscriberInfo.pricePlanInfo = PricePlanInfoImpl.fromJsonObject(jsonObject.remove(PRICE_PLAN_KEY) as JSONObject?)
            subscriberInfo.uiccInfo = UiccInfoImpl.fromJsonObject(jsonObject.remove(UICC_KEY) as JSONObject?)
            subscriberInfo.vbsId = jsonObject.remove(VBS_ID_KEY) as String?
            subscriberInfo.accountType = jsonObject.remove(ACCOUNT_TYPE_KEY) as String?
            subscriberInfo.accountSubtype = jsonObject.remove(ACCOUNT_SUBTYPE_KEY) as String?
            subscriberInfo.lifelineExpirationDate = jsonObject.remove(LIFELINE_EXPIRATION_DATE_KEY) as String?

            subscriberInfo.parseUndefinedKeys(jsonObject)
            return subscriberInfo
        }
    }
}
