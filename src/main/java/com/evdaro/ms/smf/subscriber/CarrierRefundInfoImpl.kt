/*
 * Builds a read-only refund result from a JSON response and carries it between JSON text and
 * Android parcels. fromJsonObject takes the transaction id out of the given object, which it
 * changes, and hands the keys left over to parseUndefinedKeys. toJSON writes the id back, and
 * toString prints that JSON. writeToParcel and the parcel constructor move the single string, and
 * CREATOR is what Android calls to rebuild an instance.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Result of a carrier refund, holding its transaction id.
 * @property transactionId
 */
class CarrierRefundInfoImpl private constructor() : BaseResponseObject(), CarrierRefundInfo, Parcelable {
    override var transactionId: String? = null
        private set

    /**
     * @suppress
     */
    override fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        try {
            // A null id leaves the key out of the result, since org.json drops a mapping that is
            // put with a null value.
            jsonObject.put(TAG_TRANSACTION_ID, transactionId)

        } catch (e: JSONException) {
            Timber.d(e, "Failed to create JSON")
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
        dest?.writeString(transactionId)
    }

    private constructor(parcel: Parcel) : this() {
        transactionId = parcel.readString()
    }


    companion object {
        fun fromJsonObject(carrierRefundInfo: JSONObject): CarrierRefundInfo {
            val carrierRefundInfoImpl = CarrierRefundInfoImpl()

            // remove both reads and deletes the key, so parseUndefinedKeys below sees only the
            // other keys; an absent key leaves the id null.
            carrierRefundInfoImpl.transactionId = carrierRefundInfo.remove(TAG_TRANSACTION_ID) as String?

            carrierRefundInfoImpl.parseUndefinedKeys(carrierRefundInfo)

            return carrierRefundInfoImpl
        }

        /**
         * @suppress
         */
        private const val TAG_TRANSACTION_ID = "transactionId"

        /**
         * @suppress
         */
        @JvmField
        val CREATOR: Parcelable.Creator<CarrierRefundInfoImpl> = object : Parcelable.Creator<CarrierRefundInfoImpl> {
            override fun createFromParcel(parcel: Parcel): CarrierRefundInfoImpl {
                return CarrierRefundInfoImpl(parcel)
            }

            override fun newArray(size: Int): Array<CarrierRefundInfoImpl?> {
                return arrayOfNulls(size)
            }
        }
    }
}
