/*
 * Holds one time reading as a Parcelable value: a time, a reference value, a round-trip time and
 * an optional exception. Equality and hash code both use all four fields, so two readings match
 * only when every field matches, with the exception compared by its own equals.
 */
package com.valsaro.asdkcommons.ntp

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class TimeInfo(
    val time: Long,
    val timeReference: Long,
    val roundTripTime: Long,
    var exception: Exception? = null,
) : Parcelable {

    override fun toString(): String {
        val extra = this.exception?.let { ", exception = ${it.message}"} ?: "}"
        return "TimeInfo{time=$time, timeReference=$timeReference, roundTripTime=$roundTripTime$extra"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TimeInfo) return false

        if (time != other.time) return false
        if (timeReference != other.timeReference) return false
        if (roundTripTime != other.roundTripTime) return false
        if (exception != other.exception) return false

        return true
    }

    override fun hashCode(): Int {
        var result = time.hashCode()
        result = 31 * result + timeReference.hashCode()
        result = 31 * result + roundTripTime.hashCode()
        // A null exception adds 0, so readings without one hash alike whenever their three longs
        // match.
        result = 31 * result + (exception?.hashCode() ?: 0)
        return result
    }
}
