package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

/**
 * Returns the corresponding feature codes, their activation status and other relevant informations.
 *
 * @property code
 * @property bundled
 * @property description
 * @property status
 * @property trialDaysLeft
 * @property includedFeatures
 * @property updatable
 */
interface FeatureInfo: Parcelable {
    /**
     * status holds FeatureStatus strings. TRIAL_EXPIRED's value is "FREE_TRIAL_EXPIRED", not its
     * constant name, so compare against the constant.
     */
    val code : String?
    val bundled: Boolean
    val description : String?
    val status : String?
    val trialDaysLeft: Int
    /**
     * Both lists are nullable, so callers must handle null as well as empty.
     */
    val includedFeatures: List<String>?
    val supportedSubscriptionTypes: List<String>?
    val updatable: Boolean

    /**
     * @suppress
     */
    fun toJSON(): JSONObject
    /**
     * The implementations shown return toJSON() rendered as a string.
     */
    override fun toString(): String

    /**
     * Constants for Feature Status
     */
    object FeatureStatus {
        /**
         * @suppress
         */
        const val ACTIVE = "ACTIVE"
        /**
         * @suppress
         */
        const val INACTIVE = "INACTIVE"
        /**
         * Free trial expired
         */
        const val TRIAL_EXPIRED = "FREE_TRIAL_EXPIRED"
    }

    /**
     * @suppress
     */
    object SubscriptionType {
        /**
         * @suppress
         */
        const val PREMIUM = "PREMIUM"
        /**
         * @suppress
         */
        const val TRIAL = "TRIAL"
        /**
         * @suppress
         */
        const val FREE = "FREE"
    }
}
