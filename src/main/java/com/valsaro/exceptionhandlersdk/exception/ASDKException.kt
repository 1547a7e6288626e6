/*
 * An SDK exception that carries a string error code along with its message and cause. Each
 * secondary constructor passes into the three-argument one, and the code defaults to
 * TMO_UNKNOWN_ERROR's "4001". The exception property renders the code, message and stack trace as
 * one text block.
 */
package com.valsaro.exceptionhandlersdk.exception

import java.io.PrintWriter
import java.io.StringWriter

open class ASDKException : Exception {
    val code: String

    override var message: String? = null

    final override val cause: Throwable?

    constructor(throwable: Throwable?) : this("ASDK detected unexpected error", throwable)

    constructor(message: String?, throwable: Throwable?) : this(
        ExceptionCode.TMO_UNKNOWN_ERROR.errorCode,
        message,
        throwable
    )

    /**
     * A null code falls back to "4001" rather than failing.
     */
    constructor(code: String?, message: String?) : this(
        code ?: ExceptionCode.TMO_UNKNOWN_ERROR.errorCode,
        message,
        null
    )

    constructor(code: String, message: String?, cause: Throwable?) {
        this.code = code
        this.message = message
        this.cause = cause
    }


    constructor(message: String?) : this(ExceptionCode.TMO_UNKNOWN_ERROR.errorCode, message, null)

    fun getStacktrace(throwable: Throwable): String {
        val stringWriter = StringWriter()
        throwable.printStackTrace(PrintWriter(stringWriter))
        return stringWriter.toString()
    }

    val exception: String
        get() {
            // The trace printed is this exception's own, so printStackTrace also lists the cause
            // chain under "Caused by".
            return """
           Error Code = $code 
           Error Description = $message
           Exception = ${getStacktrace(this)}
           """.trimIndent()

        }

}
