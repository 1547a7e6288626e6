/*
 * Wraps SdkLog behind two switches: eventCollectorDebugLogging gates i, d and v, and
 * eventCollectorErrorLogging gates the three e overloads and w. Most methods prefix the message
 * with a caller tag from getCallerClassInfo, while d and e(ex) pass their input through unchanged.
 * Null inputs are dropped silently.
 */
package com.valsaro.pr.eventcollector.utils

import android.util.Log
import com.sdk.logging.core.log.SdkLog

object CsdkLog {

    /**
     * Public mutable flag read on every debug-level call; setting it false turns i, d and v into
     * no-ops.
     */
    @JvmField
    var eventCollectorDebugLogging = true
    @JvmField
    var eventCollectorErrorLogging = true

    @JvmStatic
    fun i(message: String?) {
        if (message == null || !eventCollectorDebugLogging) return

        SdkLog.log(Log.INFO, getCallerClassInfo() + ": " + message, true, null)
    }

    @JvmStatic
    fun d(message: String?) {
        if (message == null || !eventCollectorDebugLogging) return

        SdkLog.debug(message)
    }

    @JvmStatic
    fun e(ex: Exception?) {
        if (ex == null || !eventCollectorErrorLogging) return

        SdkLog.logThrowable(ex)
    }

    @JvmStatic
    fun e(message: String?) {
        if (message == null || !eventCollectorErrorLogging) return

        SdkLog.error(getCallerClassInfo() + ": " + message)
    }

    @JvmStatic
    fun e(message: String?, t: Throwable?) {
        // The message and the throwable are checked separately, so either may be null and the
        // other is still logged.
        if (!eventCollectorErrorLogging) return

        if (message != null) {
            SdkLog.error(getCallerClassInfo() + ": " + message)
        }

        if (t != null) {
            SdkLog.logThrowable(t)
        }
    }

    @JvmStatic
    fun v(message: String?) {
        if (message == null || !eventCollectorDebugLogging) return

        SdkLog.verbose(getCallerClassInfo() + ": " + message)
    }

    @JvmStatic
    fun w(message: String?) {
        if (message == null || !eventCollectorErrorLogging) return

        SdkLog.warn(getCallerClassInfo() + ": " + message)
    }


    /**
     * Returns "file:method:line" of the frame just above the first CsdkLog i/v/d/w/e frame, e.g.
     * "MainActivity.kt:onCreate:42", or "" when no such frame exists or any exception occurs.
     */
    fun getCallerClassInfo(): String {
        try {
            var foundIndex = -1
            var found = false
            val stackTraceElements = Thread.currentThread().stackTrace
            // Locate this logger's frame; the frame after it is the caller
            for (stackTrace in stackTraceElements) {
                // foundIndex starts at -1, so after this increment it equals the index of the
                // current element; the second increment on a match moves it to the caller's frame.
                foundIndex++
                if (stackTrace.className.equals(
                        CsdkLog::class.java.name
                    ) && (stackTrace.methodName.equals("i") ||
                            stackTrace.methodName.equals("v") ||
                            stackTrace.methodName.equals("d") ||
                            stackTrace.methodName.equals("w") ||
                            stackTrace.methodName.equals("e"))
                ) {
                    foundIndex++
                    found = true
                    break
                }
            }

            if (!found) return ""

            // Handles the case where the logger frame is the last element and no caller frame
            // follows.
            if (foundIndex < Thread.currentThread().stackTrace.size) {
                val fileNm = Thread.currentThread().stackTrace[foundIndex].fileName
                val methodNm = Thread.currentThread().stackTrace[foundIndex].methodName
                val lineNo = Thread.currentThread().stackTrace[foundIndex].lineNumber
                return "$fileNm:$methodNm:$lineNo"
            }
        } catch (e: Exception) {
        }
        return ""
    }
}
