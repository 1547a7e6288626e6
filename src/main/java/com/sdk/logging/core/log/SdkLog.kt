package com.sdk.logging.core.log

import android.util.Log
import com.valsaro.exceptionhandlersdk.utils.AsdkLog

/**
 * The SDKs' shared log, written through [AsdkLog].
 */
object SdkLog {

    @JvmStatic
    fun debug(msg: String) = AsdkLog.d(msg)

    @JvmStatic
    fun verbose(msg: String) = AsdkLog.v(msg)

    @JvmStatic
    fun warn(msg: String) = AsdkLog.w(msg)

    @JvmStatic
    fun error(msg: String) = AsdkLog.e(msg)

    @JvmStatic
    fun logThrowable(t: Throwable) = AsdkLog.e(t)

    @JvmStatic
    fun log(priority: Int, msg: String, addPrefix: Boolean, throwable: Throwable?) {
        when (priority) {
            Log.VERBOSE -> AsdkLog.v(msg, throwable)
            Log.DEBUG -> AsdkLog.d(msg, throwable)
            Log.INFO -> AsdkLog.i(msg, throwable)
            Log.WARN -> AsdkLog.w(msg, throwable)
            else -> AsdkLog.e(msg, throwable)
        }
    }
}
