package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import logging.TreeLogger
import org.json.JSONException
import org.json.JSONObject

internal class SocInfoImpl private constructor(): BaseResponseObject(), SocInfo {
	/** Unique code of the SOC */
	override var code: String? = null
		private set
	/** Description of the SOC */
	override var description: String? = null
		private set
	/** Recurring charge associated with the SOC */
	override var recurringCharge: String? = null
		private set
	/** One-time charge associated with the SOC */
	override var oneTimeCharge: String? = null
		private set
	/** Number of months that is part of the SOC */
	override var contractMonths: String? = null
		private set
	/** Start date of the product */
	override var startDate: String? = null
		private set
	/** Expiry date of the product */
	override var expiryDate: String? = null
		private set
	/** Category the product belongs to */
	override var category: String? = null
		private set
	/**
	 * The active status value
	 * <ol>
	 *     <li>0 indicates the SUO is active</li>
	 *     <li>1 indicates the SUO is not active</li>
	 *     <li>2 indicates an unknown status</li>
	 * </ol>
	 */
	override var activeStatus: Int = 0
		private set

	// region Overrides


	override fun toJSON(): JSONObject = JSONObject().apply {
		try {
			put(KEY_CODE, code)
			put(KEY_DESCRIPTION, description)
			put(KEY_RECURRING_CHARGE, recurringCharge)
			put(KEY_ONE_TIME_CHARGE, oneTimeCharge)
			put(KEY_CONTRACT_MONTHS, contractMonths)
			put(KEY_START_DATE, startDate)
			put(KEY_EXPIRY_DATE, expiryDate)
			put(KEY_CATEGORY, category)
			put(KEY_ACTIVE, activeStatus)
		} catch(e: JSONException) {
			TreeLogger.error(e, "Failed to create JSON")
		}
	}


	override fun toString(): String = toJSON().toString()


	override fun describeContents() = 0


	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest?.writeString(code)
		dest?.writeString(description)
		dest?.writeString(recurringCharge)
		dest?.writeString(oneTimeCharge)
		dest?.writeString(contractMonths)
		dest?.writeString(startDate)
		dest?.writeString(expiryDate)
		dest?.writeString(category)
		// activeStatus is written as an int after the eight strings; the Parcel constructor must
		// read it in the same place.
		dest?.writeInt(activeStatus)
	}

	// endregion Overrides

	// region Parcel

	private constructor(parcel: Parcel): this() {
		code = parcel.readString()
		description = parcel.readString()
		recurringCharge = parcel.readString()
		oneTimeCharge = parcel.readString()
		contractMonths = parcel.readString()
		startDate = parcel.readString()
		expiryDate = parcel.readString()
		category = parcel.readString()
		activeStatus = parcel.readInt()
	}

	// endregion Parcel

	// region Organization

	companion object {
		private const val KEY_CATEGORY="category"
		private const val KEY_CODE = "code"
		private const val KEY_CONTRACT_MONTHS = "contractMonths"
		/**
		 * The JSON name for description is "desc", so toJSON and fromJsonObject both use that
		 * short key.
		 */
		private const val KEY_DESCRIPTION = "desc"
		private const val KEY_ACTIVE = "active"
		private const val KEY_ONE_TIME_CHARGE = "oneTimeCharge"
		private const val KEY_RECURRING_CHARGE = "recurringCharge"
		private const val KEY_START_DATE = "startDate"
		private const val KEY_EXPIRY_DATE = "expiryDate"

		@JvmField
		val CREATOR = object: Parcelable.Creator<SocInfoImpl> {
			override fun createFromParcel(parcel: Parcel): SocInfoImpl = SocInfoImpl(parcel)
			override fun newArray(size: Int) = arrayOfNulls<SocInfoImpl>(size)
		}

		fun fromJsonObject(jsonObject: JSONObject?): SocInfo {
			// A null input gives an empty object with every string null and activeStatus 0, the
			// same value as STATUS_ACTIVE.
			if(jsonObject === null) return SocInfoImpl()

			return SocInfoImpl().apply {
				code = jsonObject.remove(KEY_CODE) as String?
				description = jsonObject.remove(KEY_DESCRIPTION) as String?
				recurringCharge = jsonObject.remove(KEY_RECURRING_CHARGE) as String?
				oneTimeCharge = jsonObject.remove(KEY_ONE_TIME_CHARGE) as String?
				contractMonths = jsonObject.remove(KEY_CONTRACT_MONTHS) as String?
				category = jsonObject.remove(KEY_CATEGORY) as String?
				activeStatus = jsonObject.remove(KEY_ACTIVE) as Int
				// A missing or non-integer "active" value throws at the line above, because the
				// cast to Int is non-null.
				startDate = jsonObject.remove(KEY_START_DATE) as String?
				expiryDate = jsonObject.remove(KEY_EXPIRY_DATE) as String?
				parseUndefinedKeys(jsonObject)
			}
		}
	}

	// endregion Organization
}
