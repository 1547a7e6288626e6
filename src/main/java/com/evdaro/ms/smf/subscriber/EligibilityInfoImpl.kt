/*
 * Holds a subscriber's eligibility data read from a response and carries it through JSON and
 * Android parcels. fromJsonObject strips the known keys out of the given object to fill the
 * fields, then passes what remains to parseUndefinedKeys. toJSON rebuilds JSON from the fields,
 * and toString prints it. writeToParcel and the parcel constructor move the seven fields in one
 * fixed order, and CREATOR is what Android uses to call that constructor. All setters are private,
 * so values change only during parsing or unparceling.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Eligibility information of a subscriber.
 *
 * @property ptn
 * @property nai
 * @property zipcode
 * @property sessionId
 * @property remainingBalance
 * @property prepaidMonthly "M"/"Y"/"N" - bucket plan/boost premium/others respectively
 */
class EligibilityInfoImpl private constructor() : BaseResponseObject(), EligibilityInfo, Parcelable {
    override var ptn : String? = null
        private set
    override var nai : String? = null
        private set
    override var zipcode : String? = null
        private set
    override var sessionId : String? = null
        private set
    /**
     * Stays 0 when the response has no timeToLive key.
     */
    override var timeToLive: Long = 0
        private set

    override var remainingBalance : Double? = null
        private set
    override var prepaidMonthly : String? = null
        private set

    override fun toJSON(): JSONObject {
        val jsonObject = JSONObject();
        try {
            jsonObject.put(TAG_PTN, ptn);
            jsonObject.put(TAG_NAI, nai);
            jsonObject.put(TAG_ZIPCODE, zipcode);
            jsonObject.put(TAG_SESSION_ID, sessionId);
            // timeToLive is always written, as 0 when unset, while null fields such as an unset
            // remainingBalance are left out because org.json removes a key put with null.
            jsonObject.put(TAG_TIME_TO_LIVE, timeToLive)

            jsonObject.put(TAG_REMAINING_BALANCE, remainingBalance)
            jsonObject.put(TAG_PREPAID_MONTHLY, prepaidMonthly)
        }
        catch (e : JSONException) {
            Timber.d(e, "Failed to create JSON")
        }

        return jsonObject;
    }

    override fun toString(): String {
        return toJSON().toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeString(ptn)
        dest?.writeString(nai)
        dest?.writeString(zipcode)
        dest?.writeString(sessionId)
        dest?.writeLong(timeToLive)

        // always written, since the parcel constructor always reads it
        dest?.writeDouble(remainingBalance ?: 0.0)
        dest?.writeString(prepaidMonthly)
    }

    /**
     * Must read in exactly the order writeToParcel writes: four strings, a long, a double, then a
     * string. A null remainingBalance therefore comes back as 0.0, not null.
     */
    private constructor(parcel: Parcel) : this() {
        ptn = parcel.readString()
        nai = parcel.readString()
        zipcode = parcel.readString()
        sessionId = parcel.readString()
        timeToLive = parcel.readLong()

        remainingBalance = parcel.readDouble()
        prepaidMonthly = parcel.readString()
    }

    companion object {
        fun fromJsonObject(eligibilityInfo: JSONObject) : EligibilityInfo {
            val eligibilityInfoImpl = EligibilityInfoImpl();

            eligibilityInfoImpl.ptn = eligibilityInfo.remove(TAG_PTN) as String?
            eligibilityInfoImpl.nai = eligibilityInfo.remove(TAG_NAI) as String?
            eligibilityInfoImpl.zipcode = eligibilityInfo.remove(TAG_ZIPCODE) as String?
            eligibilityInfoImpl.sessionId = eligibilityInfo.remove(TAG_SESSION_ID) as String
            if (eligibilityInfo.has(TAG_TIME_TO_LIVE)) {
                eligibilityInfoImpl.timeToLive = eligibilityInfo.remove(TAG_TIME_TO_LIVE) as Long
            }

            // The balance is tied to prepaidMonthly. With {"prepaidMonthly":"M"} and no balance,
            // it becomes 0.0. Without prepaidMonthly it stays null, and any remainingBalance key
            // is left in the object for parseUndefinedKeys.
            if (eligibilityInfo.has(TAG_PREPAID_MONTHLY)) {
                eligibilityInfoImpl.prepaidMonthly = eligibilityInfo.remove(TAG_PREPAID_MONTHLY) as String
                if (eligibilityInfo.has(TAG_REMAINING_BALANCE))
                    eligibilityInfoImpl.remainingBalance = eligibilityInfo.remove(TAG_REMAINING_BALANCE) as Double
                else
                    eligibilityInfoImpl.remainingBalance = 0.0
            }

            eligibilityInfoImpl.parseUndefinedKeys(eligibilityInfo)
            return eligibilityInfoImpl
        }


        private const val TAG_PTN = "ptn"
        private const val TAG_NAI = "nai"
        private const val TAG_ZIPCODE = "zipcode"
        private const val TAG_SESSION_ID = "sessionId"
        private const val TAG_TIME_TO_LIVE = "timeToLive"

        private const val TAG_REMAINING_BALANCE = "remainingBalance"
        private const val TAG_PREPAID_MONTHLY = "prepaidMonthly"

        @JvmField val CREATOR: Parcelable.Creator<EligibilityInfoImpl> = object : Parcelable.Creator<EligibilityInfoImpl> {
            override fun createFromParcel(parcel: Parcel): EligibilityInfoImpl {
                return EligibilityInfoImpl(parcel);
            }

            override fun newArray(size: Int): Array<EligibilityInfoImpl?> {
                return arrayOfNulls(size);
            }
        }
    }
}
