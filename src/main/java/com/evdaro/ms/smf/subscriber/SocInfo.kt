package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

/**
 * Returns information about a Service Option Code (SOC) offered to subscribers.
 */
interface SocInfo: Parcelable {
	companion object {
		/** For use in [activeStatus]. Indicates the SUO is active */
		const val STATUS_ACTIVE = 0x0
		/** For use in [activeStatus]. Indicates the SUO is not active */
		const val STATUS_INACTIVE = 0x1
		/** For use in [activeStatus]. Indicates an unknown status */
		const val STATUS_UNKNOWN = 0x2
	}

	/** Unique code of the SOC */
	val code: String?
	/** Description of the SOC */
	val description: String?
	/** Recurring charge associated with the SOC */
	val recurringCharge: String?
	/** One-time charge associated with the SOC */
	val oneTimeCharge: String?
	/** Number of months that is part of the SOC */
	val contractMonths: String?
	/** Start date of the product */
	val startDate: String?
	/** Expiry date of the product */
	val expiryDate: String?
	/** Category the product belongs to */
	val category: String?
	/**
	 * The active status value
	 * <ol>
	 *     <li>0 indicates the SUO is active</li>
	 *     <li>1 indicates the SUO is not active</li>
	 *     <li>2 indicates an unknown status</li>
	 * </ol>
	 */
	val activeStatus: Int

	/** Returns the content as a `JSONObject` */
	fun toJSON(): JSONObject
	/** Returns the content represented by the `JSONObject` */
	override fun toString(): String
}
