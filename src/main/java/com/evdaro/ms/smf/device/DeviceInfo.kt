package com.evdaro.ms.smf.device

import android.os.Parcelable
import org.json.JSONObject

/**
 * This interface represents the data that will be returned when the data is queried.
 */
interface DeviceInfo : Parcelable {
    /**
     * Codes and strings below are matched by exact value against service data, so their text must
     * not be changed.
     */
    companion object {
        /**
         * The device state is 'Fraudulent'
         */
        const val DEVICE_FRAUDULENT = "F"

        /**
         * The device state is 'Unprovisionable'
         */
        const val DEVICE_UNPROVISIONABLE = "P"

        /**
         * The device state is 'Lost or Stolen'
         */
        const val DEVICE_LOST_STOLEN = "L"

        /**
         * The device state is 'Disabled'
         */
        const val DEVICE_DISABLED = "D"

        /**
         * The device state is 'Enabled'
         */
        const val DEVICE_ENABLED = "E"

        /**
         * The device lock state is 'Unlocked International and Domestic', meaning that it is unlocked both domestically and internationally.
         */
        const val STATE_UNLOCKED = "Unlocked International and Domestic"

        /**
         * The device lock state is 'Locked', meaning that it is locked.
         */
        const val STATE_LOCKED = "Locked"

        /**
         * The device lock state is 'Unlocked International Only', meaning that it is only unlocked for international use.
         */
        const val STATE_INTERNATIONALLY_UNLOCKED = "Unlocked International Only"
    }

    /**
     * @return The Mobile Equipment IDentifier (MEID) for the device
     */
    val meid: String?

    /**
     * @return The International Mobile Equipment Identity
     */
    val imei: String?

    /**
     * @return The Model Name
     */
    val modelName: String?

    /**
     * @return The State represented by [DEVICE_ENABLED], [DEVICE_DISABLED],
     * [DEVICE_LOST_STOLEN], [DEVICE_UNPROVISIONABLE], [DEVICE_FRAUDULENT]
     */
    val equipmentStatus: String?

    /**
     * @return The MSL of the device
     */
    val msl: String?

    /**
     * @return The Lock State represented by [STATE_UNLOCKED],
     * [STATE_LOCKED], [STATE_INTERNATIONALLY_UNLOCKED]
     */
    val lockStatus: String?

    /**
     * @return The financial eligibility date
     */
    val financialEligibilityDate: String?

    /**
     * @return the paired UICC for this device
     */
    val pairedUicc: UiccInfo?

    /**
     * @return the default brand for this device.
     */
    val defaultBrand: String?

    /**
     * @return the Stock Keeping Unit (SKU) assigned to this device
     */
    val sku: String?

    /**
     * Create a [JSONObject] representation of this object.
     * @return [JSONObject] representation of this instance
     */
    fun toJSON(): JSONObject?

    /**
     * Return the String representation of this object in JSON Object format.
     * @return String representation of this instance
     */
    override fun toString(): String
}
