package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

/**
 * Contains pricing information for a digital product.
 */
interface PriceQuote: Parcelable {

    /**
     * Content of the price quote.
     */
    val product: Product?

    /**
     * List of service plan ids of this price quote.
     */
    val servicePlanIds: List<String>?

    /**
     * Prepaid monthly indicator.
     */
    val prepaidMonthly: String?

    /**
     * List of price points related to this digital product.
     */
    val pricePoints: List<PricePoint>?

    /**
     * Type of the price quote.
     */
    val type: String?

    /**
     * Details of an existing digital right, if any.
     */
    val digitalRight: DigitalRight?

    /**
     * Retrieval token of this price quote.
     */
    val retrievalToken: String?

    fun toJSON(): JSONObject?
    override fun toString(): String

    /**
     * Details of the digital product price quote.
     */
    interface Product : Parcelable {

        /**
         * Digital product identifier.
         */
        val id: String?

        /**
         * Digital product family code.
         */
        val familyCode: String?

        /**
         * Name of the digital product.
         */
        val name: String?

        /**
         * Content type of the digital product.
         */
        val contentType: String?

        /**
         * Description of the digital product.
         */
        val contentDescription: String?

        /**
         * URL of the digital product preview/source.
         */
        val previewUrl: String?

        /**
         * May return null, so callers must check before using the result.
         */
        fun toJSON(): JSONObject?
        override fun toString(): String

        /**
         * A known value of familyCode for comparison.
         */
        companion object{
            /**
             * Family code for WEBPORTAL
             */
            const val FAMILY_CODE_WEBPORTAL = "WEBPORTAL"
        }
    }

    /**
     * Details of the price point.
     */
    interface PricePoint: Parcelable {

        /**
         * License identifier of the digital product.
         */
        val licenseId: String?

        /**
         * Revenue share code.
         */
        val revenueShareCode: String?

        /**
         * Price point amount.
         */
        val price: String?

        /**
         * License duration of the digital product.
         */
        val licenseDuration: String?

        /**
         * License type of the digital product.
         */
        val licenseType: String?

        fun toJSON(): JSONObject?
        override fun toString(): String

        /**
         * Known values of licenseDuration and licenseType; the fields are plain strings, so other
         * values can still occur.
         */
        companion object {

            /**
             * Possible value of the coded attribute licenseDuration.
             */
            const val LICENSE_DURATION_UNLIMITED    = "Unlimited"

            /**
             * Possible value of the coded attribute licenseDuration.
             */
            const val LICENSE_DURATION_MRC          = "Monthly Recurring"

            /**
             * Possible value of the coded attribute licenseType.
             */
            const val LICENSE_TYPE_REGULAR          = "Single Regular"

            /**
             * Possible value of the coded attribute licenseType.
             */
            const val LICENSE_TYPE_SUBSCRIPTION     = "Subscription"
        }
    }

    /**
     * Details about an existing digital right.
     */
    interface DigitalRight: Parcelable {

        /**
         * Id of the digital right.
         */
        val id: String?

        /**
         * Expiration date of the digital right.
         */
        val expirationDate: String?

        /**
         * Purchased price of the digital right.
         */
        val purchasedPrice: String?

        /**
         * Indicator if the digital right is an MRC.
         */
        val isMrc: Boolean

        /**
         * Indicator if the digital right is still active.
         */
        val isActive: Boolean

        /**
         * May return null, like the other toJSON methods in this interface.
         */
        fun toJSON(): JSONObject?
        override fun toString(): String
    }

    /**
     * Known values for the type property, which is a plain string and may hold others.
     */
    companion object {

        /**
         * Type when the service plan does not exist.
         */
        const val TYPE_SERVICE_PLAN_NOT_EXISTS  = "SERVICE_PLAN_NOT_EXISTS"

        /**
         * Type for a price quote with price points.
         */
        const val TYPE_PRICE_POINTS             = "PRICE_POINTS"

        /**
         * Type for a service plan price quote.
         */
        const val TYPE_SERVICE_PLAN             = "SERVICE_PLAN"

        /**
         * Type when a digital right exists.
         */
        const val TYPE_DIGITAL_RIGHT_EXIST      = "DIGITAL_RIGHT_EXIST"

    }
}
