package com.valsaro.asdkcommons.ntp

import android.os.SystemClock
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking

/**
 * Network time from one SNTP host. The first good reading is kept with its elapsed-realtime
 * reference, so later readings advance from it without a new request. When the host can't be
 * reached the device clock is emitted, with the failure kept in [TimeInfo.exception]. The system
 * property asdk.ntp.host, when set, names the host to ask instead (a local responder).
 */
class NetworkTime private constructor(private val host: String) {

    var callbackCount = 0

    @Volatile
    private var reading: TimeInfo? = null

    fun flow(): Flow<TimeInfo> = flow {
        val last = reading ?: request()
        emit(if (last != null) advance(last) else deviceTime(null))
    }.catch { emit(deviceTime(it as? Exception)) }

    fun captureTimeOnNetworkChange() {
        runBlocking { runCatching { request() } }
    }

    private suspend fun request(): TimeInfo? {
        val info = SntpClientImpl.requestTimeInfo(host, TIMEOUT_MS)
            .catch { AsdkLog.e("SNTP request to %s failed: %s", host, it.message); throw it }
            .firstOrNull()
        if (info != null) reading = info
        return info
    }

    private fun advance(info: TimeInfo) =
        TimeInfo(info.time + SystemClock.elapsedRealtime() - info.timeReference, SystemClock.elapsedRealtime(), info.roundTripTime)

    private fun deviceTime(e: Exception?) =
        TimeInfo(System.currentTimeMillis(), SystemClock.elapsedRealtime(), 0, e)

    companion object {
        private const val TIMEOUT_MS = 5000
        private val instances = HashMap<String, NetworkTime>()

        @JvmStatic
        @Synchronized
        fun getInstance(host: String): NetworkTime =
            instances.getOrPut(host) { NetworkTime(System.getProperty("asdk.ntp.host") ?: host) }
    }
}
