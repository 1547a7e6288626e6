/*
 * Records one API call: request, response, provider, start and end times, flow name and optional
 * flow component.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep
import f.g.b.request.GeneralRequest

@Keep
data class RemApiDetails(
    val generalRequest: GeneralRequest,
    val apiResponse: ApiResponse,
    val apiProvider: String,
    val apiStartTime: Long,
    val apiEndTime: Long,
    val flowName: String,
    val flowComponent: String? = null
)
