package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

/**
 * Contains information about the details of usage.
 */
interface UsageInfo : Parcelable {
    /**
     * Represents a code representing the category.
     *
     * @property categoryCode Category of the usage.
     */
    val categoryCode: String?

    /**
     * Represents name of the category.
     *
     * @property categoryName Name of the category.
     */
    val categoryName: String?

    /**
     * Represents the code of the unit of measure. Possible values are defined as UNIT_OF_MEASURE_*
     * fields of {@link UsageInfo} interface.
     * @property unitOfMeasure Unit of Measurement.
     */
    val unitOfMeasure: String?

    /**
     * Total units in the plan/package associated with this category.
     * @property includedUnits Total units in the plan/package associated with this category.
     */
    val includedUnits: String?

    /**
     * Used amount in units.
     * @property usedUnits Usage in units.
     */
    val usedUnits: String?

    /**
     * Remaining amount in units. In case of unlimited plan, this field will have {@link #UNLIMITED_UNITS}.
     *
     * @property remainingUnits Remaining amount in units.
     */
    val remainingUnits: String?

    /**
     * Additional used amount in units.
     * @property additionalUsedUnits Additional used amount in units.
     */
    val additionalUsedUnits: String?

    fun toJSON(): JSONObject

    /**
     * Redeclared so that implementations must supply their own text form.
     */
    override fun toString(): String

    /**
     * Unit codes are compared as the exact strings shown. The unit fields are strings, and
     * remainingUnits may hold UNLIMITED_UNITS instead of a number, so check for it before parsing
     * any value numerically.
     */
    companion object {
        /**
         * Minutes.
         */
        const val UNIT_OF_MEASURE_MINUTES = "M"
        /**
         * Kilobytes.
         */
        const val UNIT_OF_MEASURE_KB = "K"
        /**
         * Megabytes.
         */
        const val UNIT_OF_MEASURE_MB = "H"
        /**
         * Gigabytes.
         */
        const val UNIT_OF_MEASURE_GB = "G"
        /**
         * Occurrences.
         */
        const val UNIT_OF_MEASURE_OCCURRENCES = "O"
        /**
         * Seconds.
         */
        const val UNIT_OF_MEASURE_SECONDS = "S"
        /**
         * Calls.
         */
        const val UNIT_OF_MEASURE_CALLS = "C"
        /**
         * Unlimited units.
         */
        const val UNLIMITED_UNITS = "Unlimited"
    }
}
