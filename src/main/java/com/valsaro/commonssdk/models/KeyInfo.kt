/*
 * Groups a Key, a SessionInfo and a list of strings named undoKey.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep

@Keep
data class KeyInfo(
    val key: Key,
    val sessionInfo: SessionInfo,
    val undoKey: List<String>
)
