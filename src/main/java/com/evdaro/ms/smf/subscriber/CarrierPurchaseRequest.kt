package com.evdaro.ms.smf.subscriber

/**
 * Input for a carrier purchase.
 *
 * @property consumerId
 * @property vendorInfo
 * @property productInfo
 * @property clientType
 * @property requestId
 * @property sessionId
 * @property transactionPrice
 * @property taxAmount
 * @property totalTransactionPrice
 * @property demoAccountIndicator
 */
class CarrierPurchaseRequest (
        val consumerId: String,
        val vendorInfo: VendorInfo,
        val productInfo: ProductInfo,
        val clientType: String,
        val requestId: String,
        val sessionId: String,
        val transactionPrice: Double
    ) {
    /**
     * Optional fields are set after construction; both amounts stay null unless assigned, and the
     * demo indicator defaults to false.
     */
    var taxAmount : Double? = null
    var totalTransactionPrice : Double? = null
    var demoAccountIndicator : Boolean = false
    var subscriptionInfo : SubscriptionInfo? = null
    var purchaseAuthInfo : PurchaseAuthInfo? = null
}
