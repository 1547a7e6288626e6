package com.evdaro.ms.smf.subscriber

/**
 * Input for a carrier refund.
 * @property consumerId
 * @property vendorInfo
 * @property transactionId
 */

class CarrierRefundRequest(
    val consumerId: String,
    val vendorInfo: VendorInfo,
    val transactionId: String,
)
