/*
 * Converts a validation result, made of a boolean flag, an optional nested error and an optional
 * list of SocInfo, from a JSONObject and to and from an Android Parcel, and back out to JSON
 * through toJSON. The nested ValidationErrorImpl does the same for the error's type, code, name,
 * description and list of SOC strings, and the outer class delegates to it in every format. Each
 * fromJsonObject removes the keys it reads, so only unread keys remain in the caller's object
 * afterwards. Each Parcel constructor must mirror its writeToParcel in order and type.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Instances come only from fromJsonObject or CREATOR, since both constructors are private.
 */
internal class SwapValidationResultImpl private constructor() : BaseResponseObject(), SwapValidationResult {
    private constructor(`in`: Parcel) : this() {
        validationStatus = `in`.readInt() != 0
        validationError = `in`.readParcelable<ValidationErrorImpl>(ValidationErrorImpl::class.java.classLoader)
        // A null list written by writeList reads back as null; the cast is unchecked, so the
        // elements are whatever the Parcel held.
        changedSocs = `in`.readArrayList(SocInfo::class.java.classLoader) as ArrayList<SocInfo>?
    }

    /**
     * Represents a validation error from the swap validation.
     */
    class ValidationErrorImpl private constructor() : SwapValidationResult.ValidationError {
        /**
         * Mirrors writeToParcel: two ints, two strings, then the string list, and
         * createStringArrayList returns null when a null list was written.
         */
        private constructor(`in`: Parcel) : this() {
            errorType = `in`.readInt()
            errorCode = `in`.readInt()
            errorName = `in`.readString()
            errorDescription = `in`.readString()
            incompatibleSocs = `in`.createStringArrayList()
        }

        /**
         * errorType and errorCode stay 0 when fromJsonObject finds no matching key.
         */
        override var errorType: Int = 0
            private set
        override var errorCode: Int = 0
            private set
        override var errorName: String? = null
            private set
        override var errorDescription: String? = null
            private set
        override var incompatibleSocs: List<String>? = null
            private set

        override fun toJSON(): JSONObject {
            val result = JSONObject()
            try {
                result.put(ERROR_TYPE_KEY, errorType)
                result.put(ERROR_CODE_KEY, errorCode)
                result.put(ERROR_NAME_KEY, errorName)
                result.put(ERROR_DESCRIPTION_KEY, errorDescription)
                // The list is wrapped in a JSONArray, and when it is null the put removes the key
                // instead.
                result.put(INCOMPATIBLE_SOCS_KEY, incompatibleSocs?.let { JSONArray(it) })
            } catch (ex: JSONException) {
                Timber.d(ex, "Failed to create JSON")
            }

            return result
        }

        override fun toString(): String {
            return toJSON().toString()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            if (dest != null) {
                dest.writeInt(errorType)
            }

            if (dest != null) {
                dest.writeInt(errorCode)
            }

            if (dest != null) {
                dest.writeString(errorName)
            }

            if (dest != null) {
                dest.writeString(errorDescription)
            }

            if (dest != null) {
                dest.writeStringList(incompatibleSocs)
            }
        }

        companion object {
            private const val ERROR_TYPE_KEY = "errorType"
            private const val ERROR_CODE_KEY = "errorCode"
            private const val ERROR_NAME_KEY = "errorName"
            private const val ERROR_DESCRIPTION_KEY = "errorDescription"
            private const val INCOMPATIBLE_SOCS_KEY = "incompatibleSocs"

            @JvmField
            val CREATOR = object : Parcelable.Creator<ValidationErrorImpl> {
                override fun createFromParcel(parcel: Parcel): ValidationErrorImpl {
                    return ValidationErrorImpl(parcel)
                }

                override fun newArray(size: Int): Array<ValidationErrorImpl?> {
                    return arrayOfNulls(size)
                }
            }

            /**
             * Creates a ValidationError object from JSON.
             */
            @JvmStatic
            fun fromJsonObject(jsonObject: JSONObject?): SwapValidationResult.ValidationError? {
                // A null input, as when the outer object has no validationError key, yields null
                // rather than an empty error.
                if (jsonObject == null) {
                    return null
                }

                val ret = ValidationErrorImpl()
                // The has checks keep the default of 0 when a key is missing, while a present
                // value that is not an Int makes the cast throw.
                if (jsonObject.has(ERROR_TYPE_KEY)) ret.errorType = jsonObject.remove(ERROR_TYPE_KEY) as Int
                if (jsonObject.has(ERROR_CODE_KEY)) ret.errorCode = jsonObject.remove(ERROR_CODE_KEY) as Int
                ret.errorName = jsonObject.remove(ERROR_NAME_KEY) as String?
                ret.errorDescription = jsonObject.remove(ERROR_DESCRIPTION_KEY) as String?
                if (jsonObject.has(INCOMPATIBLE_SOCS_KEY)) {
                    // A key that exists with a non-array value, including JSON null, makes this
                    // cast throw, while an absent key skips the block and leaves incompatibleSocs
                    // null.
                    val incompatibleSocsArray = jsonObject.remove(INCOMPATIBLE_SOCS_KEY) as JSONArray?
                    if (incompatibleSocsArray != null) {
                        val incompatibleSocs = ArrayList<String>(incompatibleSocsArray.length())
                        run {
                            var i = 0
                            val arrayLength = incompatibleSocsArray.length()
                            // The guard skips the do-while for an empty array, giving an empty
                            // list; for length 2 the body runs with i = 0 and 1 and stops when ++i
                            // reaches 2.
                            if (i < arrayLength) {
                                do {
                                    // optString converts each element to a String instead of
                                    // failing on a non-string element.
                                    val socObject = incompatibleSocsArray.optString(i)
                                    incompatibleSocs.add(socObject)
                                } while ((++i) < arrayLength)
                            }
                        }
                        ret.incompatibleSocs = incompatibleSocs
                    }
                }

                return ret
            }
        } // companion
    } // (nested) ValidationErrorImpl

    /**
     * Null when the JSON had no changedSocs key, which is distinct from the empty list an empty
     * array produces.
     */
    override var changedSocs: List<SocInfo>? = null
        private set

    /**
     * Written to and read from JSON under the key success.
     */
    override var validationStatus: Boolean = false
        private set

    override var validationError: SwapValidationResult.ValidationError? = null
        private set

    override fun toJSON(): JSONObject {
        val result = JSONObject()

        try {
            result.put(SUCCESS_KEY, validationStatus)

            // validationError and changedSocs are added only when non-null, so either key is
            // absent from the output rather than null.
            if (validationError != null) {
                result.put(VALIDATION_ERROR_KEY, validationError?.toJSON())
            }

            // Copied to a local so the null check can smart-cast; each SocInfo is serialized by
            // its own toJSON in list order.
            val changedSocList = changedSocs
            if (changedSocList != null) {
                val changedSocsJSon = JSONArray()
                for (socInfo in changedSocList) {
                    val itemJSon = socInfo.toJSON()
                    changedSocsJSon.put(itemJSon)
                }
                result.put(CHANGED_SOCS_KEY, changedSocsJSon)
            }
        } catch (ex: JSONException) {
            Timber.d(ex, "Failed to create JSON")
        }

        return result
    }

    override fun toString(): String {
        return toJSON().toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The flag, the error and the changed SOCs are written. The Parcel constructor reads them back
     * in the same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (dest != null) {
            dest.writeInt(if (validationStatus) 1 else 0)
        }

        if (dest != null) {
            dest.writeParcelable(validationError, flags)
        }

        if (dest != null) {
            dest.writeList(changedSocs)
        }
    }

    companion object {
        private const val SUCCESS_KEY = "success"
        private const val VALIDATION_ERROR_KEY = "validationError"
        private const val CHANGED_SOCS_KEY = "changedSocs"

        @JvmField
        val CREATOR = object : Parcelable.Creator<SwapValidationResultImpl> {
            override fun createFromParcel(parcel: Parcel): SwapValidationResultImpl {
                return SwapValidationResultImpl(parcel)
            }

            override fun newArray(size: Int): Array<SwapValidationResultImpl?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Creates a SwapValidationResult object from JSON.
         */
        @Throws(JSONException::class)
        fun fromJsonObject(jsonObject: JSONObject): SwapValidationResult {
            val ret = SwapValidationResultImpl()
            // success must be present and Boolean, since a missing key gives null to the non-null
            // cast and throws.
            ret.validationStatus = jsonObject.remove(SUCCESS_KEY) as Boolean
            ret.validationError = ValidationErrorImpl.fromJsonObject(jsonObject.remove(VALIDATION_ERROR_KEY) as JSONObject?)

            val changedSocsArray = jsonObject.remove(CHANGED_SOCS_KEY) as JSONArray?
            if (changedSocsArray != null) {
                val changedSocs = ArrayList<SocInfo>(changedSocsArray.length())
                run {
                    var i = 0
                    val arrayLength = changedSocsArray.length()
                    if (i < arrayLength) {
                        do {
                            // getJSONObject throws JSONException for an element that is not an
                            // object, which this method declares rather than skipping the element.
                            val socObject = changedSocsArray.getJSONObject(i)
                            changedSocs.add(SocInfoImpl.fromJsonObject(socObject))
                        } while ((++i) < arrayLength)
                    }
                }
                ret.changedSocs = changedSocs
            }

            // Only keys not removed above remain in the object handed to parseUndefinedKeys.
            ret.parseUndefinedKeys(jsonObject)
            return ret
        }
    }
}
