/*
 * Holds the transaction id and subscription id returned by a carrier purchase and converts them
 * between JSON, Parcel and string forms. fromJsonObject builds it from the reply's data object,
 * and toString prints the JSON form.
 */
package com.evdaro.ms.smf.subscriber

import logging.TreeLogger
import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import org.json.JSONException
import org.json.JSONObject

class CarrierPurchaseInfoImpl : BaseResponseObject , CarrierPurchaseInfo {

    override var transactionId: String? = null
        private set

    override var subscriptionId: String? = null
        private set

    private constructor( ) : super()

    /**
     * Reads fields in the same order writeToParcel writes them, transactionId then subscriptionId;
     * changing either order swaps the values.
     */
    constructor( parcel: Parcel ) : this()
    {
        transactionId = parcel.readString()
        subscriptionId = parcel.readString()
    }


    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeString(transactionId)
        dest?.writeString(subscriptionId)
    }

    override fun describeContents(): Int = 0


    override fun toJSON(): JSONObject {
        val obj = JSONObject()

        try {
            // org.json put with a null value removes the key, so a null field is simply absent
            // from the output.
            obj.put( TRANSACTION_ID_KEY, transactionId )
            obj.put( SUBSCRIPTION_ID_KEY, subscriptionId )
        } catch ( ex: JSONException ) {
            TreeLogger.error( ex, "Failed to create JSON" )
        }

        return obj
    }

    companion object {

        private const val TRANSACTION_ID_KEY = "transactionId"
        private const val SUBSCRIPTION_ID_KEY = "subscriptionId"

        /**
         * This method takes in a JsonObject and parses it to object
         *
         */
        fun fromJsonObject(jsonObject: JSONObject): CarrierPurchaseInfo {
            // Known keys are removed from the passed object, so it is mutated and
            // parseUndefinedKeys sees only the leftovers; for example, keys transactionId,
            // subscriptionId and status leave just status.
            val cpi = CarrierPurchaseInfoImpl()

            cpi.transactionId = jsonObject.remove( TRANSACTION_ID_KEY ) as String?
            cpi.subscriptionId = jsonObject.remove( SUBSCRIPTION_ID_KEY ) as String?


            cpi.parseUndefinedKeys( jsonObject )

            return cpi
        }


        @JvmField
        val CREATOR =
            object : Parcelable.Creator<CarrierPurchaseInfoImpl> {
                override fun createFromParcel(
                    parcel: Parcel
                ): CarrierPurchaseInfoImpl = CarrierPurchaseInfoImpl( parcel )

                override fun newArray(size: Int): Array<CarrierPurchaseInfoImpl?> = arrayOfNulls(size)
            }
    }

    override fun toString(): String
    {
        return toJSON().toString()
    }
}
