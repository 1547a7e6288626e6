/*
 * Models a purchase record and its nested product right, each built from a JSON object or restored
 * from a Parcel. The companion fromJsonObject methods remove each known key from the incoming
 * JSONObject and pass what is left to parseUndefinedKeys, and the purchase parser hands its
 * "productRight" sub-object to ProductRightImpl's parser. toJSON rebuilds a JSON object from the
 * stored fields, nesting the right's own toJSON, and toString prints that object. writeToParcel
 * and the private Parcel constructors write and read the same fields in the same order, and each
 * CREATOR depends on that order to rebuild the object.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import logging.TreeLogger
import org.json.JSONException
import org.json.JSONObject

/**
 * This class holds information about a purchased product.
 *
 * This has 2 main classes, and cannot be instantiated.
 *
 * 1. This class represents the actual `Purchase` object, and itself, implements the `Parcelable` creation of new objects.
 * 2. `ProductRightImpl` represents the `ProductRight` object.
 */
internal class PurchaseInfoImpl private constructor(): BaseResponseObject(), PurchaseInfo {
	/**
	 * The id is read from purchaseId, which only fromJsonObject and the Parcel constructor set.
	 */
	override val id: String? get() = purchaseId
	override var productRight: PurchaseInfo.ProductRight? = null
		private set

	private var purchaseId: String? = null

	// region Overrides

	override fun toJSON(): JSONObject = JSONObject().apply {
		// If a put throws JSONException, the error is logged and the object is returned with only
		// the keys put before the failure.
		try {
			// A null value removes the key instead of storing it, so null fields are absent from
			// the output.
			put(KEY_ID, id)
			// Nests the right's own JSON object under "productRight"; when productRight is null
			// the key is left out.
			put(KEY_PRODUCT_RIGHT, productRight?.toJSON())
		} catch(e: JSONException) {
			TreeLogger.error(e, "Failed to create JSON")
		}
	}

	override fun toString(): String = toJSON().toString()

	/**
	 * Zero means the parcel carries no file descriptors.
	 */
	override fun describeContents() = 0

	/**
	 * The order must match the Parcel constructor: the id string first, then the right, which
	 * writeParcelable stores together with its class name.
	 */
	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest?.writeString(id)
		dest?.writeParcelable(productRight, flags)
	}

	// endregion Overrides

	// region Organization

	/**
	 * The `ProductRight` represents some more information about the purchase.
	 *
	 * It is nested in this class, and like it, cannot be instantiated.
	 */
	internal class ProductRightImpl private constructor(): BaseResponseObject(), PurchaseInfo.ProductRight {
		override var contentType: String? = null
			private set
		override var expirationDate: String? = null
			private set
		override var id: String? = null
			private set
		override var lastDownloadDate: String? = null
			private set
		override var licenseId: String? = null
			private set
		override var productId: String? = null
			private set
		override var productName: String? = null
			private set
		override var purchaseDate: String? = null
			private set
		override var purchasePrice: String? = null
			private set
		override var vaultPath: String? = null
			private set

		// region Overrides

		override fun toJSON(): JSONObject = JSONObject().apply {
			try {
				put(KEY_CONTENT_TYPE, contentType)
				put(KEY_EXPIRATION_DATE, expirationDate)
				put(KEY_ID, id)
				put(KEY_LAST_DOWNLOAD_DATE, lastDownloadDate)
				put(KEY_LICENSE_ID, licenseId)
				put(KEY_PRODUCT_ID, productId)
				put(KEY_PRODUCT_NAME, productName)
				put(KEY_PURCHASE_DATE, purchaseDate)
				put(KEY_PURCHASE_PRICE, purchasePrice)
				put(KEY_VAULT_PATH, vaultPath)
			} catch(e: JSONException) {
				TreeLogger.error(e, "Failed to create JSON")
			}
		}

		override fun toString(): String = toJSON().toString()

		override fun describeContents() = 0

		/**
		 * Writes all ten strings in declaration order; the Parcel constructor must read them back
		 * in exactly this order, since a Parcel holds no field names.
		 */
		override fun writeToParcel(dest: Parcel, flags: Int) {
			dest?.writeString(contentType)
			dest?.writeString(expirationDate)
			dest?.writeString(id)
			dest?.writeString(lastDownloadDate)
			dest?.writeString(licenseId)
			dest?.writeString(productId)
			dest?.writeString(productName)
			dest?.writeString(purchaseDate)
			dest?.writeString(purchasePrice)
			dest?.writeString(vaultPath)
		}

		// endregion Overrides

		// region Parcel

		private constructor(parcel: Parcel): this() {
			contentType = parcel.readString()
			expirationDate = parcel.readString()
			id = parcel.readString()
			lastDownloadDate = parcel.readString()
			licenseId = parcel.readString()
			productId = parcel.readString()
			productName = parcel.readString()
			purchaseDate = parcel.readString()
			purchasePrice = parcel.readString()
			vaultPath = parcel.readString()
		}

		// endregion Parcel

		// region Organization

		companion object {
			private const val KEY_CONTENT_TYPE = "contentType"
			private const val KEY_EXPIRATION_DATE = "expirationDate"
			private const val KEY_ID = "id"
			private const val KEY_LAST_DOWNLOAD_DATE = "lastDownloadDate"
			private const val KEY_LICENSE_ID = "licenseId"
			private const val KEY_PRODUCT_ID = "productId"
			private const val KEY_PRODUCT_NAME = "productName"
			private const val KEY_PURCHASE_DATE = "purchaseDate"
			private const val KEY_PURCHASE_PRICE = "purchasePrice"
			private const val KEY_VAULT_PATH = "vaultPath"

			@JvmField
			val CREATOR = object: Parcelable.Creator<ProductRightImpl> {
				override fun createFromParcel(parcel: Parcel): ProductRightImpl = ProductRightImpl(parcel)
				override fun newArray(size: Int) = arrayOfNulls<ProductRightImpl>(size)
			}

			/**
			 * Returns null for a null input. Each remove both reads a value and deletes it, so
			 * after the ten known keys only unknown keys remain when parseUndefinedKeys runs,
			 * which is why that call comes last.
			 */
			fun fromJsonObject(jsonObject: JSONObject?): PurchaseInfo.ProductRight? {
				if(jsonObject === null) return null
				return ProductRightImpl().apply {
					// An absent key gives null, while a value that is not a string, JSON null
					// included, makes the cast throw ClassCastException.
					contentType = jsonObject.remove(KEY_CONTENT_TYPE) as String?
					expirationDate = jsonObject.remove(KEY_EXPIRATION_DATE) as String?
					id = jsonObject.remove(KEY_ID) as String?
					lastDownloadDate = jsonObject.remove(KEY_LAST_DOWNLOAD_DATE) as String?
					licenseId = jsonObject.remove(KEY_LICENSE_ID) as String?
					productId = jsonObject.remove(KEY_PRODUCT_ID) as String?
					productName = jsonObject.remove(KEY_PRODUCT_NAME) as String?
					purchaseDate = jsonObject.remove(KEY_PURCHASE_DATE) as String?
					purchasePrice = jsonObject.remove(KEY_PURCHASE_PRICE) as String?
					vaultPath = jsonObject.remove(KEY_VAULT_PATH) as String?
					parseUndefinedKeys(jsonObject)
				}
			}
		}

		// endregion Organization
	}

	// endregion Organization

	// region Parcel

	private constructor(parcel: Parcel): this() {
		// Reads in the order writeToParcel wrote.
		purchaseId = parcel.readString()
		// The class loader resolves the class name stored by writeParcelable, so the
		// ProductRightImpl CREATOR rebuilds the right; a written null comes back as null.
		productRight = parcel.readParcelable<PurchaseInfo.ProductRight>(PurchaseInfo.ProductRight::class.java.getClassLoader())
	}

	// endregion Parcel

	// region Organization

	companion object {
		private const val KEY_ID = "id"
		private const val KEY_PRODUCT_RIGHT = "productRight"

		@JvmField
		val CREATOR = object: Parcelable.Creator<PurchaseInfoImpl> {
			override fun createFromParcel(parcel: Parcel): PurchaseInfoImpl = PurchaseInfoImpl(parcel)
			override fun newArray(size: Int) = arrayOfNulls<PurchaseInfoImpl>(size)
		}

		/**
		 * Here both id and productRight are required: a missing key or a value of another type
		 * makes the non-null cast throw. For {"id":"a1","productRight":{...},"note":"x"}, id
		 * becomes a1, the right is parsed from the sub-object, and only note reaches
		 * parseUndefinedKeys.
		 */
		fun fromJsonObject(purchase: JSONObject): PurchaseInfo = PurchaseInfoImpl().apply {
			purchaseId = purchase.remove(KEY_ID) as String
			productRight = ProductRightImpl.fromJsonObject(purchase.remove(KEY_PRODUCT_RIGHT) as JSONObject)
			parseUndefinedKeys(purchase)
		}
	}

	// endregion Organization
}
