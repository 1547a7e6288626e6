/*
 * Holds a vendor's fixed id and name plus optional, freely settable content-provider and referrer
 * details.
 */
package com.evdaro.ms.smf.subscriber

class VendorInfo internal constructor(val vendorId: String, val vendorName: String) {

    var contentProviderId: String? = null
    var contentProviderName: String? = null
    var contentProviderUrl: String? = null
    var contentProviderContact: String? = null
    var referrerId: String? = null

}
