/*
 * Holds the result of a SOC order: a required socCode plus four nullable strings, parsed from
 * JSON, written back to JSON and passed through a Parcel. fromJsonObject removes each known key
 * and hands the rest to parseUndefinedKeys. The private Parcel constructor reads the fields in the
 * order writeToParcel writes them, and CREATOR depends on that order.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import logging.TreeLogger
import org.json.JSONException
import org.json.JSONObject

internal class SocOrderResultImpl private constructor(): BaseResponseObject(), SocOrderResult {
	override var subscriberId: String? = null
		private set
	override var socCode: String = ""  // never null; empty until set
		private set
	override var recurringCharge: String? = null
		private set
	override var startDate: String? = null
		private set
	override var expirationDate: String? = null
		private set

	// region Overrides

	override fun toJSON(): JSONObject = JSONObject().apply {

		try {
			put(KEY_EXPIRATION_DATE, expirationDate)
			put(KEY_RECURRING_CHARGE, recurringCharge)
			// socCode is never null, so this key is always present in the output, while the four
			// nullable fields are dropped when null.
			put(KEY_SOC_CODE, socCode)
			put(KEY_START_DATE, startDate)
			put(KEY_SUBSCRIBER_ID, subscriberId)
		} catch(e: JSONException) {
			TreeLogger.error(e, "Failed to create JSON")
		}
	}

	override fun toString(): String = toJSON().toString()

	override fun describeContents() = 0

	/**
	 * The field order here differs from toJSON; only this order and the Parcel constructor's order
	 * need to agree, since JSON keys are looked up by name.
	 */
	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest?.writeString(subscriberId)
		dest?.writeString(socCode)
		dest?.writeString(recurringCharge)
		dest?.writeString(startDate)
		dest?.writeString(expirationDate)
	}

	// endregion Overrides

	// region Parcel

	private constructor(parcel: Parcel): this() {
		subscriberId = parcel.readString()
		// readString is typed as nullable, so the elvis keeps socCode non-null.
		socCode = parcel.readString() ?: ""
		recurringCharge = parcel.readString()
		startDate = parcel.readString()
		expirationDate = parcel.readString()
	}

	// endregion Parcel

	// region Organization

	companion object {
		private const val KEY_RECURRING_CHARGE = "recurringCharge"
		private const val KEY_SOC_CODE = "socCode"
		private const val KEY_SUBSCRIBER_ID = "subscriberId"
		private const val KEY_START_DATE = "startDate"
		private const val KEY_EXPIRATION_DATE = "expirationDate"

		@JvmField
		val CREATOR = object: Parcelable.Creator<SocOrderResultImpl> {
			override fun createFromParcel(parcel: Parcel): SocOrderResultImpl = SocOrderResultImpl(parcel)
			override fun newArray(size: Int) = arrayOfNulls<SocOrderResultImpl>(size)
		}

		fun fromJsonObject(jsonObject: JSONObject): SocOrderResult = SocOrderResultImpl().apply {
			expirationDate = jsonObject.remove(KEY_EXPIRATION_DATE) as String?
			recurringCharge = jsonObject.remove(KEY_RECURRING_CHARGE) as String?
			socCode = jsonObject.remove(KEY_SOC_CODE) as String
			startDate = jsonObject.remove(KEY_START_DATE) as String?
			subscriberId = jsonObject.remove(KEY_SUBSCRIBER_ID) as String?
			parseUndefinedKeys(jsonObject)
		}
	}

	// endregion Organization
}
