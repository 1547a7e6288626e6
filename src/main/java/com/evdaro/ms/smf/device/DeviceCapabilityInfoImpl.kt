/*
 * Describes a product and its list of device capabilities. fromJsonObject reads the product fields
 * and builds each capability through DeviceCapabilityImpl.fromJsonObject. toJson writes them back,
 * serialising each capability with its toJSON. Parsing removes keys from the caller's JSONObject.
 */
package com.evdaro.ms.smf.device

import com.evdaro.ms.smf.BaseResponseObject
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Implementation of [DeviceCapabilityInfo].
 */
internal class DeviceCapabilityInfoImpl private constructor() : BaseResponseObject(), DeviceCapabilityInfo {
    companion object {
        private const val KEY_PRODUCT_ID = "productId"
        private const val KEY_PRODUCT_NAME = "productName"
        private const val KEY_PRODUCT_TYPE_NAME = "productTypeName"
        private const val KEY_MODEL_NUMBER = "modelNumber"
        private const val KEY_CAPABILITIES_LIST = "capabilitiesList"
        /**
         * A null object gives null. A missing capabilitiesList leaves deviceCapabilities null
         * rather than empty.
         */
        fun fromJsonObject(json: JSONObject?): DeviceCapabilityInfo? {
            if (null == json) {
                return null
            }
            val impl = DeviceCapabilityInfoImpl()
            impl.productId = json.remove(KEY_PRODUCT_ID) as String?
            impl.productName = json.remove(KEY_PRODUCT_NAME) as String?
            impl.productTypeName = json.remove(KEY_PRODUCT_TYPE_NAME) as String?
            impl.modelNumber = json.remove(KEY_MODEL_NUMBER) as String?
            val capabilitiesList = json.remove(KEY_CAPABILITIES_LIST) as JSONArray?
            if (null != capabilitiesList) {
                val capabilities = ArrayList<DeviceCapability>()
                var i = 0
                val length = capabilitiesList.length()
                // Guarding the do-while avoids reading index 0 of an empty array.
                if (length > 0) {
                    do {
                        // Entries that are not JSON objects give null from optJSONObject. Any
                        // entry for which DeviceCapabilityImpl.fromJsonObject returns null is
                        // skipped, so the list can be shorter than the array.
                        DeviceCapabilityImpl.fromJsonObject(capabilitiesList.optJSONObject(i++))?.let {
                            capabilities.add(it)
                        }
                    } while (i < length)
                }
                impl.deviceCapabilities = capabilities
            }
            return impl
        }
    }

    override var productId: String?= null
        private set

    override var productName: String?= null
        private set

    override var productTypeName: String?= null
        private set

    override var modelNumber: String?= null
        private set

    override var deviceCapabilities: List<DeviceCapability>? = null
        private set

    /**
     * Unlike parsing, output always contains a capabilitiesList array. It is empty when
     * deviceCapabilities is null, so a null list serialises the same as an empty one.
     */
    override fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            // productId is written only when non-null. The other product fields are put directly.
            productId?.let { json.put(KEY_PRODUCT_ID, productId)}
            json.put(KEY_PRODUCT_NAME, productName)
            json.put(KEY_PRODUCT_TYPE_NAME, productTypeName)
            json.put(KEY_MODEL_NUMBER, modelNumber)
            val capabilitiesList = JSONArray()
            deviceCapabilities?.forEach { capabilitiesList.put(it.toJSON()) }
            json.put(KEY_CAPABILITIES_LIST, capabilitiesList)
        } catch (e: JSONException) {
            Timber.d(e, "Failed to create JSON")
        }
        return json
    }

    override fun toString(): String {
        return toJson().toString()
    }
}
