package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

/**
 * Eligibility information of a subscriber.
 *
 * @property ptn
 * @property nai
 * @property zipcode
 * @property sessionId
 * @property remainingBalance
 * @property prepaidMonthly one of the PREPAID_MONTHLY_* values: "M"/"Y"/"N" - bucket plan or boost premium or others respectively
 */
interface EligibilityInfo: Parcelable {
    /**
     * timeToLive is 0 when the response does not carry it.
     */
    val ptn : String?
    val nai : String?
    val zipcode : String?
    val sessionId : String?
    val timeToLive: Long

    /**
     * This is set only when prepaidMonthly arrives. With no balance it defaults to 0.0, and
     * otherwise it stays null.
     */
    val remainingBalance : Double?
    val prepaidMonthly : String?

    /**
     * @suppress
     */
    fun toJSON(): JSONObject
    override fun toString(): String

    /**
     * These are the codes for prepaidMonthly, compared as exact single-letter strings.
     */
    companion object {
        const val PREPAID_MONTHLY_BUCKET_PLAN = "M"
        const val PREPAID_MONTHLY_BOOST_PREMIUM = "Y"
        const val PREPAID_MONTHLY_OTHERS = "N"
    }
}
