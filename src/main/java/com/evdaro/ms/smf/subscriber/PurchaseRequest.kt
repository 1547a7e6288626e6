package com.evdaro.ms.smf.subscriber

// Request contents to purchase the specified content
class PurchaseRequest(val productId: String, val licenseId: String, val tosAcceptTimestamp: String, val userIp: String, val userAgent: String) {
	/**
	 * These optional values are set after construction.
	 */
	var oneTimePasscode: String? = null
	var purchaseUrl: String? = null
	var authField1: String? = null
	var authField2: String? = null
}
