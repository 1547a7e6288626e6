/*
 * Writes messages to Android's Log under one fixed tag, prefixed with the calling class, method,
 * line and thread name, with a throwable's stack trace appended and long text split into chunks.
 * The wrappers error, verbose, debug, warnWithCaller and logThrowable all route through println
 * with withCaller set to true. println finds the caller through callingStackTraceElement, which
 * walks the current stack past TmoLog's own frames.
 */
package app.logging

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The TmoLog class
 *
 */
object TmoLog {

    /**
     * Log priorities. Numeric values match those of [Log].
     */
    const val LOG_VERBOSE = 2
    const val LOG_DEBUG   = 3
    const val LOG_WARN    = 5
    const val LOG_ERROR   = 6

    /**
     * Set only when the stack walk finds no frame outside TmoLog; after that the getter indexes
     * the stack directly instead of walking it.
     */
    private var stackIndex: Int? = null
    val logger:      java.util.logging.Logger = java.util.logging.Logger.getLogger(TmoLog::class.java.name)
    val currentTags: ConcurrentHashMap<Thread, String> = ConcurrentHashMap()

    fun logThrowable(e: Throwable?) { this.println(LOG_ERROR, "", true, e)}

    /**
     * Find the Stack Trace Element responsible for causing the logging operation.
     */
    private val callingStackTraceElement: StackTraceElement
        get() {
            if (stackIndex != null) {
                return Thread.currentThread().stackTrace[stackIndex!!]
            }
            // Skips frames until the first one whose class name starts with TmoLog's, then returns
            // the first later frame that does not; for a stack of the getter, println, debug, then
            // AppLog.d, the AppLog.d frame is returned.
            var foundLogger = false
            var idx = 0
            for (stackTraceElement in Thread.currentThread().stackTrace) {
                idx++
                val callingClass = stackTraceElement.className.startsWith(TmoLog::class.java.name)
                foundLogger = foundLogger || callingClass
                if (!foundLogger)
                    continue
                if (!callingClass)
                    return stackTraceElement
            }
            stackIndex = idx
            // Fallback frame with line -1; stackIndex keeps the number of frames walked.
            return StackTraceElement(TmoLog::class.java.name, "getCallingStackTraceElement", null, -1)
        }

    /**
     * Priorities below LOG_VERBOSE are dropped; String.format runs only when args are given, so a
     * message with a literal percent sign and no args is logged as written.
     */
    fun println(priority: Int, message: String, withCaller: Boolean, e: Throwable?, vararg args: Any) {
        if (priority < LOG_VERBOSE)
            return

        var resultingMessage = message
        if (args.isNotEmpty())
            resultingMessage = String.format(resultingMessage, *args)
        var caller = ""
        val maxLogSize  = 3940 // Long messages are split into chunks of this size.

        // Any failure while finding or formatting the caller is ignored and leaves caller empty.
        try {
            val elem = callingStackTraceElement
            var className = elem.className
            val idx = className.lastIndexOf('.')
            if (idx != -1)
                className = className.substring(idx + 1)
            caller = String.format(Locale.US, "%s.%s:%d:%s ", className, elem.methodName, elem.lineNumber, Thread.currentThread().name)
        }
        catch (e: Exception) { }
        // The throwable's stack trace is rendered into a string and appended after the message
        // text.
        if (e != null) {
            val stringWriter = StringWriter(256)
            val printWriter = PrintWriter(stringWriter, false)
            e.printStackTrace(printWriter)
            printWriter.flush()
            val builder     = StringBuilder()
            builder.append("\n                \n                ")
            builder.append(stringWriter.toString())
            builder.append("\n                ")
            resultingMessage = resultingMessage + builder.toString().trimIndent()
        }
        if (withCaller)
            resultingMessage = caller + resultingMessage
        // Chunk count is the ceiling of length over 3940: an 8000-char message gives chunks of
        // 3940, 3940 and 120 chars, while an empty message gives none and logs nothing.
        val results = ArrayList<String>((resultingMessage.length + maxLogSize - 1) / maxLogSize)
        var idx = 0
        while (idx < resultingMessage.length) { results.add(resultingMessage.substring(idx, minOf(resultingMessage.length, idx + maxLogSize))); idx += maxLogSize }
        // Each chunk is a separate log entry with the same priority and tag.
        for (payload in results) { Log.println(priority, "TMO", payload) }
    }

    /** Send a [Log.ERROR] log message with formatting */
    fun error(msg: String, vararg args: Any){
        this.println(LOG_ERROR, msg, true, null, *args) }

    fun verbose(msg: String, vararg args: Any){
        this.println(LOG_VERBOSE, msg, true, null, *args) }

    fun debug(msg: String, vararg args: Any){
        this.println(LOG_DEBUG, msg, true, null, *args) }

    fun warnWithCaller(msg: String, vararg args: Any){
        this.println(LOG_WARN, msg, true, null, *args) }

}
