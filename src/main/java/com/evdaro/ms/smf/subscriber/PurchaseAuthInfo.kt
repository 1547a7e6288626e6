package com.evdaro.ms.smf.subscriber

/**
 * Purchase Authorization information.
 * @property tosAcceptTimestamp - The time when the user accepted the Terms of Service.
 * @property purchaseUrl - The URL for the purchase page.
 * @property userIp - The IP address of the user.
 * @property userAgent - The user agent of the user.
 * @property oneTimePasscode - A one-time passcode for the user.
 * @property authField1 - The first authorization field.
 * @property authField2 - The second authorization field.
 */
class PurchaseAuthInfo(val tosAcceptTimestamp: Long) {

    var purchaseUrl: String? = null
        private set
    var userIp: String? = null
        private set
    var userAgent: String? = null
        private set
    var oneTimePasscode: String? = null
        private set
    var authField1: String? = null
        private set
    var authField2: String? = null
        private set
}
