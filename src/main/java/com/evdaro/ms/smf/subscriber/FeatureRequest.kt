package com.evdaro.ms.smf.subscriber

/**
 * @hide
 */
class FeatureRequest(val featureCode: String,
                     val subscriptionType: String) {

    /*
     * PIN sent with the feature request.
     */
    var pin: String? = null
}
