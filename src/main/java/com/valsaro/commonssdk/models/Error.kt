/*
 * Holds an error as a code and a description, both required strings.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep

@Keep
data class Error(
    val code: String,
    val description: String
)
