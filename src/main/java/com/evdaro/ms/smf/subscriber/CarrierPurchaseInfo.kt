package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

/**
 * The result of a purchase billed to the carrier account.
 */
interface CarrierPurchaseInfo : Parcelable {
    val transactionId: String?
    val subscriptionId: String?

    fun toJSON(): JSONObject
}
