package com.evdaro.ms.smf.device

import org.json.JSONObject

/**
 * The capabilities of a device model.
 */
interface DeviceCapabilityInfo {
    val productId: String?
    val productName: String?
    val productTypeName: String?
    val modelNumber: String?
    val deviceCapabilities: List<DeviceCapability>?

    fun toJson(): JSONObject
}
