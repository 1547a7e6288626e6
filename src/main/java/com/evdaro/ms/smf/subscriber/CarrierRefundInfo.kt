package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

/**
 * The result of a refund of a carrier-billed purchase.
 */
interface CarrierRefundInfo : Parcelable {
    val transactionId: String?

    fun toJSON(): JSONObject
}
