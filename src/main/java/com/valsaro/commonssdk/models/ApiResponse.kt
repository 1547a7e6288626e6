/*
 * Pairs a required status with response data that may be null.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep

@Keep
data class ApiResponse(
    val data: ResponseData?,
    val status: Status
)
