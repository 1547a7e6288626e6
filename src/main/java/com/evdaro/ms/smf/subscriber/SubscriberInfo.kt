package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import com.evdaro.ms.smf.device.DeviceInfo
import com.evdaro.ms.smf.device.UiccInfo
import org.json.JSONObject

/**
 * This interface gives access to identifiers and account details of a subscriber.
 */
interface SubscriberInfo : Parcelable {

    /**
     * The status of the subscriber.
     * @return The string, or null if unavailable.
     */
    val status: String?

    /**
     * The VBS identifier for the subscriber.
     * @return The string, or null if unavailable.
     */
    val vbsId: String?

    /**
     * The NAI of the subscriber.
     * @return The string, or null if unavailable.
     */
    val nai: String?

    /**
     * The MDN of the subscriber.
     * @return The string, or null if unavailable.
     */
    val mdn: String?

    /**
     * The status of the account.
     * @return The string, or null if unavailable.
     */
    val accountStatus: String?

    /**
     * Product line for the account.
     * @return The string, or null if unavailable.
     */
    val accountType: String?

    /**
     * Sub-product line for the account.
     * @return The string, or null if unavailable.
     */
    val accountSubtype: String?

    /**
     * The subscriber's ID.
     * @return The string, or null if unavailable.
     */
    val subscriberId: String?

    /**
     * The brand of the subscriber.
     */
    val brand: String?

    /**
     * Indicates if the account attached to this device is interrupted.
     */
    val isAccountInterrupted: Boolean

    /**
     * Get the DeviceInfo object for this subscriber.
     * @return "DeviceInfo" value for the current subscriber
     */
    val deviceInfo: DeviceInfo?

    /**
     * Get the UiccInfo for this subscriber.
     * @return UiccInfo, or null if unavailable
     */
    val uiccInfo: UiccInfo?

    /**
     * Get the PricePlanInfo for this subscriber.
     * @return PricePlanInfo value for the current subscriber, or null if unavailable
     */
    val pricePlanInfo: PricePlanInfo?

    /**
     * The lifeline expiration date of the account.
     * @return The string, or null if unavailable.
     */
    val lifelineExpirationDate: String?


    fun toJSON(): JSONObject?

    override fun toString(): String

    /**
     * String values compared against the brand and status fields reported by SubscriberInfo.
     */
    companion object {

        /**
         * Possible values of SubscriberInfo.brand. Comparisons must use these exact strings,
         * including case.
         */
        const val BRAND_SPRINT = "Sprint"
        const val BRAND_TMOBILE = "Magenta"

        /**
         * Indicates that the subscriber account is active
         */
        const val SUBSCRIBER_STATUS_ACTIVE = "A"

        /**
         * Indicates that the subscriber account is canceled
         */
        const val SUBSCRIBER_STATUS_CANCELLED = "C"

        /**
         * Indicates that the subscriber account is reserved
         */
        const val SUBSCRIBER_STATUS_RESERVED = "R"

        /**
         * Indicates that the subscriber account is suspended
         */
        const val SUBSCRIBER_STATUS_SUSPENDED = "S"
    }
}
