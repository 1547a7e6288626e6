/*
 * Builds price quote objects from JSON and carries them back out as JSON or through an Android
 * Parcel. PriceQuoteImpl.fromJsonObject takes each known key out of the given JSONObject and sends
 * nested objects and arrays to the nested ProductImpl, PricePointImpl and DigitalRightImpl
 * parsers. Whatever keys remain then go to parseUndefinedKeys. Every type has private constructors
 * and non-public setters, so instances come only from a fromJsonObject or from a CREATOR reading a
 * Parcel. Parsing changes the caller's JSONObject, and each writeToParcel must write its fields in
 * the same order its Parcel constructor reads them.
 */
package com.evdaro.ms.smf.subscriber

import logging.TreeLogger
import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PriceQuoteImpl private constructor() : BaseResponseObject(), PriceQuote {

    override var type: String? = null
        private set
    override var prepaidMonthly: String? = null
        private set
    /**
     * Filled only by addPricePoint during parsing or by readList when unparcelling; it starts
     * empty, and an instance with no price points serializes without the pricePoints key.
     */
    override val pricePoints: MutableList<PriceQuote.PricePoint> = ArrayList()
    override var digitalRight: PriceQuote.DigitalRight? = null
        private set
    override var product: PriceQuote.Product? = null
        private set
    override var retrievalToken: String? = null
        private set
    /**
     * Filled only by addServicePlanId or readStringList; an empty list makes toJSON leave out the
     * servicePlanIds key.
     */
    override val servicePlanIds: MutableList<String> = ArrayList()

    /**
     * Skipping null keeps pricePoints free of nulls, which toJSON relies on when it calls toJSON
     * on each entry.
     */
    private fun addPricePoint(pp: PriceQuote.PricePoint?) {

        if (pp == null) {
            return
        }

        pricePoints.add(pp)
    }

    private fun addServicePlanId(id: String?) {

        // Empty strings from the array are dropped here, so ["a", "", 7] ends up as servicePlanIds
        // ["a", "7"] once optString has turned 7 into text.
        if (id == null || id.isEmpty()) {
            return
        }

        servicePlanIds.add(id)
    }


    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<PriceQuoteImpl> = object : Parcelable.Creator<PriceQuoteImpl> {

            override fun createFromParcel(parcel: Parcel): PriceQuoteImpl {
                return PriceQuoteImpl(parcel)
            }

            override fun newArray(size: Int): Array<PriceQuoteImpl?> {
                return arrayOfNulls(size)
            }

        }

        /**
         * The same keys are used by fromJsonObject and toJSON, so JSON written by toJSON uses the
         * names the parser removes.
         */
        private const val typeKey = "type"
        private const val prepaidMonthlyKey = "prepaidMonthly"
        private const val pricePointsKey = "pricePoints"
        private const val digitalRightKey = "digitalRight"
        private const val productKey = "product"
        private const val retrievalTokenKey = "retrievalToken"
        private const val servicePlanIdsKey = "servicePlanIds"

        /**
         * Each known key is removed rather than read, so the caller's object is changed and in the
         * end holds only the keys this parser does not handle. Those leftover keys are what
         * parseUndefinedKeys receives. String fields use an as String? cast, so a present value of
         * another JSON type throws ClassCastException instead of being skipped.
         */
        fun fromJsonObject(quote: JSONObject): PriceQuote {

            val impl = PriceQuoteImpl()

            // Strings
            impl.type = quote.remove(typeKey) as String?
            impl.prepaidMonthly = quote.remove(prepaidMonthlyKey) as String?

            // PricePoint Array
            val ppArray = quote.remove(pricePointsKey) as JSONArray?
            if (ppArray != null) {
                val length = ppArray.length()
                // A do-while runs its body before testing, so this guard keeps an empty array from
                // reading index 0.
                if (length > 0) {
                    var index = 0
                    do {
                        // optJSONObject gives null for an entry that is not an object, so [{...},
                        // 5, {...}] yields two price points.
                        val pricePointJson = ppArray.optJSONObject(index)
                        if (pricePointJson != null) {
                            val pricePoint = PricePointImpl.fromJsonObject(pricePointJson)
                            impl.addPricePoint(pricePoint)
                        }
                    } while (++index < length)
                }
            }

            // DigitalRight
            val drJson = quote.remove(digitalRightKey) as JSONObject?
            val digitalRight = DigitalRightImpl.fromJsonObject(drJson)
            // DigitalRightImpl.fromJsonObject returns null for a null argument, so a missing
            // digitalRight key leaves this field null.
            impl.digitalRight = digitalRight

            // Product
            val pJson = quote.remove(productKey) as JSONObject?
            val product = ProductImpl.fromJsonObject(pJson)
            // ProductImpl.fromJsonObject likewise gives null when the product key is missing.
            impl.product = product

            // String
            impl.retrievalToken = quote.remove(retrievalTokenKey) as String?

            // String Array
            val spIdsArray = quote.remove(servicePlanIdsKey) as JSONArray?
            if (spIdsArray != null) {
                val length = spIdsArray.length()
                if (length > 0) {
                    var index = 0
                    do {
                        val spId = spIdsArray.optString(index)
                        impl.addServicePlanId(spId)
                    } while (++index < length)
                }
            }

            // This runs last so that only keys not removed above remain in quote.
            impl.parseUndefinedKeys(quote)
            return impl
        }
    }

    /**
     * Null fields are left out because org.json's put removes a key when given null, and empty
     * lists are left out by the size checks. Keys that fromJsonObject passed to parseUndefinedKeys
     * are not written here either.
     */
    override fun toJSON(): JSONObject {

        val jsonObject = JSONObject()

        // On a JSONException the error is logged and the partly filled object is still returned,
        // so callers never see the exception.
        try {

            jsonObject.put(typeKey, type)
            jsonObject.put(prepaidMonthlyKey, prepaidMonthly)
            jsonObject.put(retrievalTokenKey, retrievalToken)

            // String Array
            if (servicePlanIds.size > 0) {
                val spIdsArray = JSONArray()
                for (id in servicePlanIds) {
                    spIdsArray.put(id)
                }
                if (spIdsArray.length() > 0) {
                    jsonObject.put(servicePlanIdsKey, spIdsArray)
                }
            }

            // When there is no product, product?.toJSON() is null, so the key is removed rather
            // than stored as JSON null.
            jsonObject.put(productKey, product?.toJSON())

            jsonObject.put(digitalRightKey, digitalRight?.toJSON())

            // PricePoint Array
            if (pricePoints.size > 0) {
                val ppArray = JSONArray()
                for (pricePoint in pricePoints) {
                    ppArray.put(pricePoint.toJSON())
                }
                if (ppArray.length() > 0) {
                    jsonObject.put(pricePointsKey, ppArray)
                }
            }
        } catch (e: JSONException) {
            TreeLogger.error(e, "Failed to create JSON")
        }

        return jsonObject

    }

    /**
     * Returns the JSON text from toJSON, with the same omissions of null and empty fields.
     */
    override fun toString(): String {
        return toJSON().toString()
    }

    // region *** Parcelable Implementation ***
    private constructor(parcel: Parcel) : this() {
        // Reads follow exactly the order writeToParcel writes: type, prepaidMonthly, digitalRight,
        // product, retrievalToken, pricePoints, servicePlanIds. Reordering either side shifts
        // every later field.
        type = parcel.readString()
        prepaidMonthly = parcel.readString()
        digitalRight = parcel.readParcelable(PriceQuote.DigitalRight::class.java.classLoader)
        product = parcel.readParcelable(PriceQuote.Product::class.java.classLoader)
        retrievalToken = parcel.readString()
        // readList appends to the empty list created by the primary constructor, which runs first
        // through this(), and readStringList does the same for servicePlanIds.
        parcel.readList(pricePoints, PriceQuote.PricePoint::class.java.classLoader)
        parcel.readStringList(servicePlanIds)
    }

    override fun describeContents(): Int {
        // 0 declares that the parcel holds no file descriptors.
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeString(type)
        dest?.writeString(prepaidMonthly)
        // writeParcelable records each nested object's class name, which lets readParcelable find
        // its CREATOR through the given class loader.
        dest?.writeParcelable(digitalRight, flags)
        dest?.writeParcelable(product, flags)
        dest?.writeString(retrievalToken)
        dest?.writeList(pricePoints)
        dest?.writeStringList(servicePlanIds)
    }
    // endregion

    class ProductImpl private constructor() : BaseResponseObject(), PriceQuote.Product {

        override var id: String? = null
            private set
        override var name: String? = null
            private set
        override var contentType: String? = null
            private set
        override var contentDescription: String? = null
            private set
        override var familyCode: String? = null
            private set
        override var previewUrl: String? = null
            private set


        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<ProductImpl> = object : Parcelable.Creator<ProductImpl> {

                override fun createFromParcel(parcel: Parcel): ProductImpl {
                    return ProductImpl(parcel)
                }

                override fun newArray(size: Int): Array<ProductImpl?> {
                    return arrayOfNulls(size)
                }

            }

            private const val idKey = "id"
            private const val nameKey = "name"
            private const val contentTypeKey = "contentType"
            private const val contentDescriptionKey = "contentDescription"
            private const val familyCodeKey = "familyCode"
            private const val previewUrlKey = "previewUrl"

            /**
             * This returns null only for a null object. Otherwise it removes the six known keys,
             * each of which must be a string or absent, and passes the rest to parseUndefinedKeys.
             */
            fun fromJsonObject(jsonObject: JSONObject?): PriceQuote.Product? {
                if (jsonObject == null) {
                    return null
                }

                val impl = ProductImpl().apply {
                    contentDescription = jsonObject.remove(contentDescriptionKey) as String?
                    contentType = jsonObject.remove(contentTypeKey) as String?
                    familyCode = jsonObject.remove(familyCodeKey) as String?
                    id = jsonObject.remove(idKey) as String?
                    name = jsonObject.remove(nameKey) as String?
                    previewUrl = jsonObject.remove(previewUrlKey) as String?
                }
                impl.parseUndefinedKeys(jsonObject)
                return impl
            }
        }

        override fun toJSON(): JSONObject {

            val json = JSONObject()
            try {
                json.put(idKey, id)
                json.put(nameKey, name)
                json.put(contentTypeKey, contentType)
                json.put(contentDescriptionKey, contentDescription)
                json.put(familyCodeKey, familyCode)
                json.put(previewUrlKey, previewUrl)
            } catch (e: JSONException) {
                TreeLogger.error(e, "Failed to create JSON")
            }

            return json
        }

        override fun toString(): String {
            return toJSON().toString()
        }

        // region *** Parcelable Implementation ***
        private constructor(parcel: Parcel) : this() {
            // The read order must match writeToParcel below: id, name, contentType,
            // contentDescription, familyCode, previewUrl.
            id = parcel.readString()
            name = parcel.readString()
            contentType = parcel.readString()
            contentDescription = parcel.readString()
            familyCode = parcel.readString()
            previewUrl = parcel.readString()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest?.writeString(id)
            dest?.writeString(name)
            dest?.writeString(contentType)
            dest?.writeString(contentDescription)
            dest?.writeString(familyCode)
            dest?.writeString(previewUrl)
        }
        // endregion
    }

    class PricePointImpl private constructor() : BaseResponseObject(), PriceQuote.PricePoint {


        override var licenseId: String? = null
            private set
        override var licenseDuration: String? = null
            private set
        override var licenseType: String? = null
            private set
        override var price: String? = null
            private set
        override var revenueShareCode: String? = null
            /**
             * Unlike the other fields, this setter is internal, so code in the same module can
             * change the value after parsing.
             */
            internal set


        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<PricePointImpl> = object : Parcelable.Creator<PricePointImpl> {

                override fun createFromParcel(parcel: Parcel): PricePointImpl {
                    return PricePointImpl(parcel)
                }

                override fun newArray(size: Int): Array<PricePointImpl?> {
                    return arrayOfNulls(size)
                }

            }

            private const val licenseIdKey = "licenseId"
            private const val licenseDurationKey = "licenseDuration"
            private const val licenseTypeKey = "licenseType"
            private const val priceKey = "price"
            private const val revenueShareCodeKey = "revenueShareCode"

            /**
             * This returns null only for a null object, and the caller in PriceQuoteImpl never
             * passes one. Every present value among the five keys must be a JSON string.
             */
            fun fromJsonObject(jsonObject: JSONObject?): PriceQuote.PricePoint? {

                if (jsonObject == null) {
                    return null
                }

                val impl = PricePointImpl().apply {
                    licenseId = jsonObject.remove(licenseIdKey) as String?
                    licenseDuration = jsonObject.remove(licenseDurationKey) as String?
                    licenseType = jsonObject.remove(licenseTypeKey) as String?
                    price = jsonObject.remove(priceKey) as String?
                    revenueShareCode = jsonObject.remove(revenueShareCodeKey) as String?
                }
                impl.parseUndefinedKeys(jsonObject)
                return impl
            }
        }

        override fun toJSON(): JSONObject {

            val json = JSONObject()
            try {
                json.put(licenseIdKey, licenseId)
                json.put(licenseDurationKey, licenseDuration)
                json.put(licenseTypeKey, licenseType)
                json.put(priceKey, price)
                json.put(revenueShareCodeKey, revenueShareCode)
            } catch (e: JSONException) {
                TreeLogger.error(e, "Failed to create JSON")
            }

            return json
        }

        override fun toString(): String {
            return toJSON().toString()
        }

        // region *** Parcelable Implementation ***
        private constructor(parcel: Parcel) : this() {
            // The read order must match writeToParcel: licenseId, licenseDuration, licenseType,
            // price, revenueShareCode.
            licenseId = parcel.readString()
            licenseDuration = parcel.readString()
            licenseType = parcel.readString()
            price = parcel.readString()
            revenueShareCode = parcel.readString()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest?.writeString(licenseId)
            dest?.writeString(licenseDuration)
            dest?.writeString(licenseType)
            dest?.writeString(price)
            dest?.writeString(revenueShareCode)
        }
        // endregion
    }

    class DigitalRightImpl private constructor() : BaseResponseObject(), PriceQuote.DigitalRight {

        override var id: String? = null
            private set
        override var expirationDate: String? = null
            private set
        /**
         * These backing flags stay false unless parsing or unparcelling sets them, and isActive
         * and isMrc expose them read-only.
         */
        private var active: Boolean = false
        override val isActive: Boolean
            get() = this.active
        private var mrc: Boolean = false
        override val isMrc: Boolean
            get() = this.mrc
        override var purchasedPrice: String? = null
            private set

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<DigitalRightImpl> = object : Parcelable.Creator<DigitalRightImpl> {
                override fun createFromParcel(parcel: Parcel): DigitalRightImpl {
                    return DigitalRightImpl(parcel)
                }

                override fun newArray(size: Int): Array<DigitalRightImpl?> {
                    return arrayOfNulls(size)
                }
            }

            private const val idKey = "id"
            private const val expirationDateKey = "expirationDate"
            private const val activeKey = "active"
            private const val mrcKey = "mrc"
            private const val purchasedPriceKey = "purchasedPrice"

            fun fromJsonObject(jsonObject: JSONObject?): PriceQuote.DigitalRight? {

                if (jsonObject == null) {
                    return null
                }
                val impl = DigitalRightImpl().also {
                    it.id = jsonObject.remove(idKey) as String?
                    it.expirationDate = jsonObject.remove(expirationDateKey) as String?
                    it.active = (jsonObject.remove(activeKey) as String?)?.toBoolean() ?: false
                    it.mrc = (jsonObject.remove(mrcKey) as String?)?.toBoolean() ?: false
                    it.purchasedPrice = jsonObject.remove(purchasedPriceKey) as String?
                }
                impl.parseUndefinedKeys(jsonObject)
                return impl
            }
        }

        override fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put(idKey, id)
                json.put(expirationDateKey, expirationDate)
                json.put(activeKey, isActive)
                json.put(mrcKey, isMrc)
                json.put(purchasedPriceKey, purchasedPrice)
            } catch (e: JSONException) {
                TreeLogger.error(e, "Failed to create JSON")
            }

            return json
        }

        override fun toString(): String {
            return toJSON().toString()
        }

        // region *** Parcelable Implementation ***
        private constructor(parcel: Parcel) : this() {
            // The read order must match writeToParcel: id, expirationDate, active, mrc,
            // purchasedPrice.
            id = parcel.readString()
            expirationDate = parcel.readString()
            // The flags travel as ints, 1 for true and 0 for false, and any nonzero value reads
            // back as true.
            active = parcel.readInt() != 0
            mrc = parcel.readInt() != 0
            purchasedPrice = parcel.readString()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest?.writeString(id)
            dest?.writeString(expirationDate)
            dest?.writeInt(if (isActive) 1 else 0)
            dest?.writeInt(if (isMrc) 1 else 0)
            dest?.writeString(purchasedPrice)
        }
        // endregion
    }
}
