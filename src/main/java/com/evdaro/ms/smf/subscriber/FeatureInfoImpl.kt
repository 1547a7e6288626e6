/*
 * Holds one feature's details, and only fromJsonObject or the parcel CREATOR can build it because
 * both constructors are private. fromJsonObject pulls each known key out of the JSONObject it is
 * given, merges a lone subscriptionType into the supported types and passes what is left to
 * parseUndefinedKeys. toJSON and writeToParcel write the fields back out, and the parcel
 * constructor reads them in the same fixed order.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import logging.TreeLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implementation class for [FeatureInfo] interface.
 */
internal class FeatureInfoImpl private constructor(): BaseResponseObject(),
    FeatureInfo {

    /**
     * All setters are private, so only fromJsonObject and the parcel constructor fill these
     * fields, and a key missing from the JSON leaves its default.
     */
    override var code: String? = null
        private set

    override var description: String? = null
        private set

    override var supportedSubscriptionTypes: List<String> = emptyList()
        private set

    override var includedFeatures: List<String> = emptyList()
        private set

    override var updatable: Boolean = false
        private set

    override var trialDaysLeft: Int = 0
        private set

    override var status: String? = null
        private set

    override var bundled: Boolean = false
        private set

    override fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        // A JSONException is logged rather than thrown, so the caller gets whatever keys were
        // added before the failure, and a null value such as a null code leaves its key out.
        try {
            jsonObject.put(KEY_CODE, code)
            jsonObject.put(KEY_DESCRIPTION, description)
            jsonObject.put(KEY_SUPPORTED_SUBSCRIPTION_TYPES, supportedSubscriptionTypes)
            jsonObject.put(KEY_UPDATABLE, updatable)
            jsonObject.put(KEY_TRIAL_DAYS_LEFT, trialDaysLeft)
            jsonObject.put(KEY_STATUS, status)
            jsonObject.put(KEY_BUNDLED, bundled)
            jsonObject.put(KEY_INCLUDED_FEATURES, includedFeatures)
        } catch (e: JSONException) {
            TreeLogger.error(e, "failed to create JSON")
        }

        return jsonObject
    }

    override fun toString(): String {
        return toJSON().toString()
    }

    /**
     * @hide
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Parcel data carries no names, so this order must match the parcel constructor exactly;
        // booleans travel as 1 or 0 and are read back as nonzero means true.
        dest?.writeString(code)
        dest?.writeString(description)
        dest?.writeStringList(supportedSubscriptionTypes)
        dest?.writeInt(if (updatable) 1 else 0)
        dest?.writeInt(trialDaysLeft)
        dest?.writeString(status)
        dest?.writeInt(if (bundled) 1 else 0)
        dest?.writeStringList(includedFeatures)
    }

    /**
     * @hide
     */
    override fun describeContents() = 0

    companion object {

        private const val KEY_CODE                       = "code"

        private const val KEY_DESCRIPTION                = "description"

        private const val KEY_SUPPORTED_SUBSCRIPTION_TYPES   = "supportedSubscriptionTypes"

        /**
         * Read only while parsing; its value is folded into supportedSubscriptionTypes, so neither
         * toJSON nor the parcel carries it separately.
         */
        private const val KEY_SUBSCRIPTION_TYPE          = "subscriptionType"

        private const val KEY_UPDATABLE                   = "updatable"

        private const val KEY_TRIAL_DAYS_LEFT             = "trialDaysLeft"

        private const val KEY_STATUS                      = "status"

        private const val KEY_BUNDLED                      = "bundled"

        private const val KEY_INCLUDED_FEATURES            = "included_features"

        @JvmField
        val CREATOR = object : Parcelable.Creator<FeatureInfoImpl> {
            override fun createFromParcel(source: Parcel): FeatureInfoImpl {
                return FeatureInfoImpl(source)
            }

            override fun newArray(size: Int): Array<FeatureInfoImpl?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Keys are taken with remove, so the caller's object is changed and parseUndefinedKeys
         * sees only the leftovers. A null input gives an instance with all defaults rather than
         * null, and a value of another JSON type throws ClassCastException at its cast.
         */
        fun fromJsonObject(jsonObject: JSONObject?): FeatureInfo {
            if (jsonObject == null) {
                return FeatureInfoImpl()
            }

            val featureInfoImpl = FeatureInfoImpl()
            featureInfoImpl.code = jsonObject.remove(KEY_CODE) as String?
            featureInfoImpl.description = jsonObject.remove(KEY_DESCRIPTION) as String?

            val supportedSubscriptionTypes = arrayListOf<String>()
            var ja = jsonObject.remove(KEY_SUPPORTED_SUBSCRIPTION_TYPES) as JSONArray?
            if(ja == null) ja = JSONArray()
            var i = 0
            val count = ja.length()
            // The guard stops the do-while from reading index 0 of an empty array; optString turns
            // non-string elements into text.
            if (count > 0) {
                do {
                    supportedSubscriptionTypes.add(ja.optString(i))
                    i++
                } while (i < count)
            }

            // a single subscriptionType is added to the supported types as well
            val subscriptionType = jsonObject.remove(KEY_SUBSCRIPTION_TYPE) as String?
            if (!subscriptionType.isNullOrEmpty()) {
                // Duplicates are kept: types [A, B] plus subscriptionType A give [A, B, A], while
                // an empty subscriptionType adds nothing.
                supportedSubscriptionTypes.add(subscriptionType!!)
            }
            featureInfoImpl.supportedSubscriptionTypes = supportedSubscriptionTypes

            featureInfoImpl.updatable = jsonObject.remove(KEY_UPDATABLE) as Boolean? ?: false
            // Only a value held as an Int passes this cast, so a missing key gives 0 but a number
            // held as Long or Double throws.
            featureInfoImpl.trialDaysLeft = jsonObject.remove(KEY_TRIAL_DAYS_LEFT) as Int? ?: 0
            featureInfoImpl.status = jsonObject.remove(KEY_STATUS) as String?
            featureInfoImpl.bundled = jsonObject.remove(KEY_BUNDLED) as Boolean? ?: false

            val incs = arrayListOf<String>()
            ja = jsonObject.remove(KEY_INCLUDED_FEATURES) as JSONArray?
            if (ja == null) ja = JSONArray()
            i = 0
            val size = ja.length()
            if (size > 0) {
                do {
                    incs.add(ja.optString(i))
                    i++
                } while (i < size)
            }
            featureInfoImpl.includedFeatures = incs

            featureInfoImpl.parseUndefinedKeys(jsonObject)

            return featureInfoImpl
        }
    }

    /**
     * @hide
     */
    private constructor(source: Parcel) : this() {
        code = source.readString()
        description = source.readString()
        // readStringList fills the new list in place, in the order writeStringList wrote it.
        supportedSubscriptionTypes = ArrayList<String>().also { source.readStringList(it) }
        updatable = source.readInt() != 0
        trialDaysLeft = source.readInt()
        status = source.readString()
        bundled = source.readInt() != 0
        includedFeatures = ArrayList<String>().also { source.readStringList(it) }
    }
}
