package com.evdaro.ms.smf.device

import org.json.JSONObject

/**
 * One capability of a device model, such as a network band or a feature.
 */
interface DeviceCapability {
    val id: String?
    val typeId: String?
    val typeName: String?
    val effectiveDate: String?
    val expirationDate: String?
    val unitOfMeasure: String?

    fun isEffective(): Boolean

    fun <T> getValue(type: Class<T>): T

    fun toJSON(): JSONObject
}
