/*
 * Holds a refund record of five nullable strings that fromJsonObject builds from a JSON object,
 * toJSON turns back into JSON, and a Parcel carries. Parsing removes each known key, so only
 * unknown keys are left for parseUndefinedKeys. writeToParcel and the Parcel constructor keep the
 * same five-field order, which CREATOR relies on.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import logging.TreeLogger
import org.json.JSONException
import org.json.JSONObject

internal class RefundInfoImpl private constructor(): BaseResponseObject(), RefundInfo {
	override var id: String? = null
		private set
	override var productId: String? = null
		private set
	override var productName: String? = null
		private set
	override var date: String? = null
		private set
	override var price: String? = null
		private set

	// region Overrides

	override fun toJSON(): JSONObject = JSONObject().apply {
		// A null field is left out, because put with a null value removes the key; on
		// JSONException the error is logged and the keys already put are kept.
		try {
			put(KEY_ID, id)
			put(KEY_PRODUCT_ID, productId)
			put(KEY_PRODUCT_NAME, productName)
			put(KEY_DATE, date)
			put(KEY_PRICE, price)
		} catch(e: JSONException) {
			TreeLogger.error(e, "Failed to create JSON")
		}
	}

	override fun toString(): String = toJSON().toString()

	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest?.writeString(id)
		dest?.writeString(productId)
		dest?.writeString(productName)
		dest?.writeString(date)
		dest?.writeString(price)
	}

	// endregion Overrides

	// region Parcel

	private constructor(parcel: Parcel): this() {
		id = parcel.readString()
		productId = parcel.readString()
		productName = parcel.readString()
		date = parcel.readString()
		price = parcel.readString()
	}

	// endregion Parcel

	// region Organization

	companion object {
		private const val KEY_ID = "id"
		private const val KEY_PRODUCT_ID = "productId"
		private const val KEY_PRODUCT_NAME = "productName"
		private const val KEY_DATE = "date"
		private const val KEY_PRICE = "price"

		@JvmField
		val CREATOR = object: Parcelable.Creator<RefundInfoImpl> {
			override fun createFromParcel(parcel: Parcel): RefundInfoImpl = RefundInfoImpl(parcel)
			override fun newArray(size: Int): Array<RefundInfoImpl?> = arrayOfNulls(size)
		}

		fun fromJsonObject(refund: JSONObject): RefundInfo = RefundInfoImpl().apply {
			// Missing keys give null. For {"id":"r1","price":"2.00","extra":1}, id and price are
			// set, the other three stay null, and only extra remains for parseUndefinedKeys.
			id = refund.remove(KEY_ID) as String?
			productId = refund.remove(KEY_PRODUCT_ID) as String?
			productName = refund.remove(KEY_PRODUCT_NAME) as String?
			date = refund.remove(KEY_DATE) as String?
			price = refund.remove(KEY_PRICE) as String?
			parseUndefinedKeys(refund)
		}
	}

	// endregion Organization
}
