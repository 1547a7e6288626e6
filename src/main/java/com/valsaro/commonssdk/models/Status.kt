/*
 * Pairs an integer code with an optional error list that defaults to null when omitted.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep

import java.util.ArrayList

@Keep
data class Status(
    val code: Int,
    val error: ArrayList<Error>? = null
)
