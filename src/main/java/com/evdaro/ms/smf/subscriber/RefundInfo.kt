package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

/**
 * A refunded purchase.
 */
interface RefundInfo : Parcelable {
    val id: String?
    val productId: String?
    val productName: String?
    val date: String?
    val price: String?

    fun toJSON(): JSONObject
}
