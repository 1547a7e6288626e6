package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

/**
 * A purchased product.
 */
interface PurchaseInfo : Parcelable {
    val id: String?
    val productRight: ProductRight?

    fun toJSON(): JSONObject

    /**
     * The rights the purchase grants.
     */
    interface ProductRight : Parcelable {
        val contentType: String?
        val expirationDate: String?
        val id: String?
        val lastDownloadDate: String?
        val licenseId: String?
        val productId: String?
        val productName: String?
        val purchaseDate: String?
        val purchasePrice: String?
        val vaultPath: String?

        fun toJSON(): JSONObject
    }
}
