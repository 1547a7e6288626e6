/*
 * Immutable value holding a flow name, a flow component and string-to-string OAuth parameters.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep

@Keep
data class RemPrimaryAppParamsDetails(
    val flowName: String,
    val flowComponent: String,
    val oAuthParams: Map<String, String>
)
