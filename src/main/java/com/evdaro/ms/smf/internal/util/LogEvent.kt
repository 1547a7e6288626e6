package com.evdaro.ms.smf.internal.util

/**
 * Kept as no-ops so call sites compile without writing anything.
 */
fun logException(tag: String, e: Throwable, message: String? = null) {
    // intentionally does nothing
}

fun logException(tag: String, message: String) {
    // intentionally does nothing
}
