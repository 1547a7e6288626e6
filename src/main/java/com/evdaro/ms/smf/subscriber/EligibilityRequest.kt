package com.evdaro.ms.smf.subscriber

/**
 * Input Value Object for Eligibility Endpoint.
 * @property consumerId
 * @property vendorInfo
 * @property productInfo
 * @property clientType
 * @property transactionPrice
 * @property taxAmount
 * @property totalTransactionPrice
 * @property demoAccountIndicator
 */
class EligibilityRequest(
    val consumerId: String,
    val vendorInfo: VendorInfo,
    val productInfo: ProductInfo,
    val clientType: String,
    val transactionPrice: Double
) {
    /**
     * These are optional and set after construction. Unassigned amounts stay null, and
     * demoAccountIndicator defaults to false.
     */
    var taxAmount : Double? = null
    var totalTransactionPrice : Double? = null
    var demoAccountIndicator : Boolean = false
    var subscriptionInfo : SubscriptionInfo? = null
}
