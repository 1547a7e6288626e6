/*
 * Represents one device capability parsed from JSON. It holds id, type, dates, an effectiveness
 * flag, a raw value and the value's data type. fromJsonObject consumes the known keys and hands
 * whatever remains to parseUndefinedKeys. getValue then reads the raw value according to
 * unitOfMeasure, and toJSON writes the fields back out.
 */
package com.evdaro.ms.smf.device

import com.evdaro.ms.smf.BaseResponseObject
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Implementation of [DeviceCapability].
 */
internal class DeviceCapabilityImpl private constructor() : BaseResponseObject(), DeviceCapability {
    companion object {
        private const val KEY_ID = "id"
        private const val KEY_TYPE_ID = "typeId"
        private const val KEY_TYPE_NAME = "typeName"
        private const val KEY_EFFECTIVE_DATE = "effectiveDate"
        private const val KEY_EXPIRATION_DATE = "expirationDate"
        private const val KEY_IS_EFFECTIVE = "isEffective"
        private const val KEY_VALUE = "value"
        private const val KEY_UNIT_OF_MEASURE_DATA_TYPE = "unitOfMeasureDataType"
        /**
         * Each known key is removed as it is read. The JSONObject passed to parseUndefinedKeys
         * therefore holds only keys not listed above.
         */
        fun fromJsonObject(json: JSONObject?): DeviceCapability? {
            if (null == json) {
                return null
            }
            val impl = DeviceCapabilityImpl()
            impl.id = json.remove(KEY_ID) as String?
            impl.typeId = json.remove(KEY_TYPE_ID) as String?
            impl.typeName = json.remove(KEY_TYPE_NAME) as String?
            impl.effectiveDate = json.remove(KEY_EFFECTIVE_DATE) as String?
            impl.expirationDate = json.remove(KEY_EXPIRATION_DATE) as String?
            impl.isEffective = json.remove(KEY_IS_EFFECTIVE) as Boolean? ?: false
            // The value is stored untyped. Its interpretation is deferred to getValue, which
            // chooses a conversion from unitOfMeasure.
            impl.value = json.remove(KEY_VALUE)
            impl.unitOfMeasure = json.remove(KEY_UNIT_OF_MEASURE_DATA_TYPE) as String?
            impl.parseUndefinedKeys(json)
            return impl
        }
    }

    /**
     * Holds the raw value exactly as taken from JSON. It is read by getValue and toJSON.
     */
    private var value: Any? = null

    override var id: String? = null
        private set

    override var typeId: String? = null
        private set

    override var typeName: String? = null
        private set

    override var effectiveDate: String? = null
        private set

    override var expirationDate: String? = null
        private set

    private var isEffective = false

    override fun isEffective() = isEffective

    override var unitOfMeasure: String? = null
        private set

    /**
     * For "Number", the value must be a String. It is split on spaces and the first token is kept,
     * so "10 GB" yields "10". For "Boolean", only the exact string "Y" gives true, and anything
     * else, including null, gives false. Any other type casts the raw value unchanged. type.cast
     * throws when the result is not an instance of type.
     */
    override fun <T> getValue(type: Class<T>): T {
        return when (unitOfMeasure) {
            "Number" -> type.cast(
                (value as String?)?.split(" ".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()?.get(0)
            )
            "Boolean" -> if ("Y" == value) type.cast(true) else type.cast(false)
            else -> type.cast(value)
        }
    }

    /**
     * typeName and expirationDate are put only when non-null. The other fields are put even when
     * null.
     */
    override fun toJSON(): JSONObject {
        val json = JSONObject()
        try {
            json.put(KEY_ID, id)
            json.put(KEY_TYPE_ID, typeId)
            typeName?.let { json.put(KEY_TYPE_NAME, typeName) }
            json.put(KEY_EFFECTIVE_DATE, effectiveDate)
            expirationDate?.let { json.put(KEY_EXPIRATION_DATE, expirationDate) }
            json.put(KEY_IS_EFFECTIVE, isEffective())
            json.put(KEY_VALUE, value)
            json.put(KEY_UNIT_OF_MEASURE_DATA_TYPE, unitOfMeasure)
        } catch (e: JSONException) {
            Timber.d(e, "Failed to create JSON")
        }
        return json
    }

    override fun toString(): String {
        return toJSON().toString()
    }
}
