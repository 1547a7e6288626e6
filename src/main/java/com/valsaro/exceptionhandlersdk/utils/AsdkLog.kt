/*
 * Wraps android.util.Log with a minimum-priority filter, printf-style formatting, a tag naming the
 * calling code, splitting of long messages, optional copying to rotating files through
 * java.util.logging, and labeled timers. Every logging overload ends in log(), which drops
 * low-priority messages, appends a stack trace when a throwable is given and prints the text in
 * chunks. File output begins only after enableFileLogging installs a FileHandler. The timer
 * methods share logMap: startTime creates the record that averageTime, intermediateTime and
 * endTime read.
 */
package com.valsaro.exceptionhandlersdk.utils

import android.util.Log

import androidx.annotation.Keep

import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

@Keep
object AsdkLog {
    private const val TAG = "ASDKLog"
    /**
     * Each Log.println call gets at most this many characters; a 10000-character message is
     * printed as chunks of 3940, 3940 and 2120.
     */
    private const val MAX_LOG_LENGTH = 3940
    private const val PREFACE_LENGTH = 60

    /**
     * Priorities below this are dropped, so with the ERROR default the d, i, v and w overloads
     * print nothing until setLevel lowers it.
     */
    private var level = Log.ERROR

    /**
     * Once set, every later call returns the frame at this fixed index instead of searching the
     * stack again.
     */
    private var stackIndex: Int? = null

    /** Init for file logging */
    private val logger: Logger = Logger.getLogger(AsdkLog::class.java.name)
    /**
     * Set before the FileHandler is built, so it stays true even when building the handler fails.
     */
    private var isEnabledFile = false

    @JvmStatic
    fun d(msg: String, vararg args: Any?) {
        // The null fills the throwable parameter of the overload below, so the caller's args keep
        // their positions.
        d(msg, null, *args)
    }

    @JvmStatic
    fun d(msg: String, throwable: Throwable?, vararg args: Any?) {
        log(Log.DEBUG, msg, true, throwable, *args)
    }

    @JvmStatic
    fun dnp(msg: String) {
        log(Log.DEBUG, msg, false, null)
    }

    @JvmStatic
    fun e(msg: String, vararg args: Any?) {
        e(msg, null, *args)
    }

    @JvmStatic
    fun e(msg: String, throwable: Throwable?, vararg args: Any?) {
        log(Log.ERROR, msg, true, throwable, *args)
    }

    /**
     * Initialize file logging feature
     * @param logFilePath - log file path
     * @param fileSizeBytes - maximum file size in bytes before log rotates
     * @param numFiles - maximum number of log files
     */
    @JvmStatic
    fun enableFileLogging(logFilePath: String, fileSizeBytes: Int, numFiles: Int) {
        isEnabledFile = true
        try {
            // The last argument turns on append mode, so existing files are extended; each call
            // adds another handler, so calling this twice writes every record to two handlers.
            FileHandler(logFilePath, fileSizeBytes, numFiles, true).apply {
                formatter = LogFormatter()
                val l = logger
                l.addHandler(this)
                // Stops records from also reaching the parent logger's handlers.
                l.useParentHandlers = false
                l.level = Level.ALL
            }
        } catch (e: IOException) {
            logger.warning("Failed to initialize logger handler.")
        }
    }

    /**
     * Optional.  If not set, defaults to Log.ERROR.
     *
     * @param priority One of the Log.XXX() levels
     */
    @JvmStatic
    fun setLevel(priority: Int) {
        AsdkLog.level = priority
    }

    class TimeRecord {
        var startMillis: Long = 0
        var count: Long = 0
        var totalMillis: Long = 0
    }

    /**
     * Running timers keyed by label; the map is concurrent, but the TimeRecord fields are updated
     * without locking.
     */
    private val logMap = ConcurrentHashMap<String, TimeRecord>()

    /**
     * Elapsed time is measured from startMillis, which is never reset, so each call adds the whole
     * time since startTime: calls 100 ms and 250 ms after start give totals 100 and 350 and
     * averages 100 and 175.
     */
    @JvmStatic
    fun averageTime(label: String?) {
        if (label == null) {
            return
        }
        val timeRecord = logMap[label] ?: return

        // Get elapsed time since startTime()
        val end = System.currentTimeMillis()
        val ms = end - timeRecord.startMillis

        // add the elapsed time to calculate total and average
        timeRecord.totalMillis += ms
        timeRecord.count++

        // print the average time
        AsdkLog.d(String.format(
            Locale.getDefault(),
            "%s -> %d - %dms",
            label, timeRecord.count, timeRecord.totalMillis / timeRecord.count
        ))
    }

    /**
     * Prints the time since startTime and removes the label, so later calls with that label do
     * nothing until startTime runs again.
     */
    @JvmStatic
    fun endTime(label: String?) {
        if (label == null) {
            return
        }
        logMap[label]?.also {
            AsdkLog.d(String.format(Locale.getDefault(), "%s -> %dms", label, System.currentTimeMillis() - it.startMillis))
            logMap.remove(label)
        }
    }

    @JvmStatic
    fun i(msg: String, vararg args: Any?) {
        i(msg, null, *args)
    }

    @JvmStatic
    fun i(msg: String, throwable: Throwable?, vararg args: Any?) {
        log(Log.INFO, msg, true, throwable, *args)
    }

    @JvmStatic
    fun intermediateTime(label: String?) {
        if (label == null) {
            return
        }
        logMap[label]?.also {
            AsdkLog.d(String.format(Locale.getDefault(), "%s -> %dms", label, System.currentTimeMillis() - it.startMillis))
        }
    }

    @JvmStatic
    fun intermediateTime(label: String?, splitLabel: String?) {
        if (label == null || splitLabel == null) {
            return
        }
        logMap[label]?.also {
            // %S prints splitLabel in upper case.
            AsdkLog.d(String.format(Locale.getDefault(), "%s-%S -> %dms", label, splitLabel, System.currentTimeMillis() - it.startMillis))
        }
    }

    private fun log(priority: Int, msg: String, addPrefix: Boolean, throwable: Throwable?, vararg args: Any?) {

        // Filter out messages below the preset logging level
        if (priority < level) return

        // With no args the text is used as it is; with args, placeholders that do not match them
        // make String.format throw, and log() does not catch it.
        val msgFormatted = if (args.isEmpty()) {
            msg
        } else {
            String.format(msg, *args)
        }

        // Generate other parts of the message.
        val preface = getLogPreface()
        var msgWithExtras = if (throwable != null) {
            // trimIndent drops the blank first and last lines of this block and removes the
            // leading whitespace common to its remaining non-blank lines, the stack-trace lines
            // included.
            msgFormatted + ("\n                \n                " + getStackTraceString(throwable) + "\n                ").trimIndent()
        } else {
            msgFormatted
        }

        // Split the message into chunks that fit into Log's maximum length.
        val messages = ArrayList<String>((msgWithExtras.length + MAX_LOG_LENGTH - 1) / MAX_LOG_LENGTH)

        // The list capacity is the rounded-up length divided by 3940; an empty text produces no
        // chunks, so nothing is printed at all.
        var i = 0
        while (i < msgWithExtras.length) {
            val end = i + MAX_LOG_LENGTH
            messages.add(msgWithExtras.substring(i, Math.min(msgWithExtras.length, end)))
            i = end
        }

        for (message in messages) {
            if (addPrefix) {
                // The preface becomes the logcat tag; it is an empty string when getLogPreface
                // fails.
                Log.println(priority, preface, message)
            } else {
                Log.println(priority, TAG, message)
            }
            // File records carry the preface even when addPrefix is false, and each chunk becomes
            // its own record.
            if (isEnabledFile) {
                // File logger
                logger.log(Level.ALL, preface + message)
            }
        }
    }

    @JvmStatic
    fun startTime(label: String?) {
        if (label == null) {
            return
        }
        val timeRecord = TimeRecord()
        timeRecord.count = 0
        timeRecord.startMillis = System.currentTimeMillis()
        timeRecord.totalMillis = 0

        // Add the time trace with label
        logMap[label] = timeRecord
    }

    @JvmStatic
    fun v(msg: String, vararg args: Any?) {
        v(msg, null, *args)
    }

    @JvmStatic
    fun v(msg: String, throwable: Throwable?, vararg args: Any?) {
        log(Log.VERBOSE, msg, true, throwable, *args)
    }

    @JvmStatic
    fun w(msg: String, vararg args: Any?) {
        w(msg, null, *args)
    }

    @JvmStatic
    fun w(msg: String, throwable: Throwable?, vararg args: Any?) {
        log(Log.WARN, msg, true, throwable, *args)
    }

    @JvmStatic
    fun d(throwable: Throwable, msg: String) {
        // This overload logs at ERROR priority.
        log(Log.ERROR, msg, true, throwable)
    }

    @JvmStatic
    fun e(throwable: Throwable) {
        log(Log.ERROR, "", true, throwable)
    }

    @JvmStatic
    fun i(throwable: Throwable) {
        log(Log.INFO, "", true, throwable)
    }

    @JvmStatic
    fun v(throwable: Throwable) {
        log(Log.VERBOSE, "", true, throwable)
    }

    @JvmStatic
    fun w(throwable: Throwable) {
        log(Log.WARN, "", true, throwable)
    }

    @JvmStatic
    fun d(throwable: Throwable) {
        log(Log.DEBUG, "", true, throwable)
    }

    @JvmStatic
    fun e(throwable: Throwable, msg: String) {
        log(Log.ERROR, msg, true, throwable)
    }

    @JvmStatic
    fun e(throwable: Throwable, format: String, str: String) {
        try {
            val msg = String.format(format, str)
            log(Log.ERROR, msg, true, throwable)
        } catch (ex: Exception) {
            e(ex)
        }
    }

    /**
     * Formats file log records with a timestamp.
     */
    private class LogFormatter : Formatter() {
        /**
         * Uses the default locale and a '.' before the milliseconds.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

        override fun format(logRecord: LogRecord): String {
            return dateFormat.format(Date(logRecord.millis)) + " " + logRecord.message + "\n"
        }
    }

    /**
     * Walks the current stack until an AsdkLog frame has been seen, then returns the first later
     * frame outside AsdkLog, which is the code that called the public method. contains() also
     * matches nested classes of AsdkLog, whose names begin with its class name.
     */
    private fun getCallingStackTraceElement(): StackTraceElement {

        if (stackIndex != null) {
            return Thread.currentThread().stackTrace[stackIndex!!]
        }

        val stackTraceElements = Thread.currentThread().stackTrace
        var caller = false
        var index = 0

        for (elem in stackTraceElements) {
            val logClass = elem.className.contains(AsdkLog::class.java.name, false)

            if (caller || logClass) {
                caller = true
            }

            if (caller && !logClass) {
                return elem
            }

            index++
        }

        // Should never happen
        stackIndex = index

        return StackTraceElement(AsdkLog::class.java.name, "getCallingStackTraceElement", null, -1)
    }

    private fun getLogPreface(): String {
        return try {
            val stackElem = getCallingStackTraceElement()
            var cn = stackElem.className
            // Drops everything up to the first dot, so a.b.Foo becomes b.Foo.
            val i = cn.indexOf('.')
            if (i != -1) {
                cn = cn.substring(i + 1)
            }
            String.format(
                    Locale.US,
                    "%s:  %s.%s:%d: %s",
                    TAG, // Combined with AsdkLog's Tag
                    cn,
                    stackElem.methodName,
                    stackElem.lineNumber,
                    Thread.currentThread().name
            )
        } catch (ex: Exception) {
            ""
        }
    }

    /**
     * Captures the full printStackTrace output, including any causes, as one string.
     */
    private fun getStackTraceString(t: Throwable): String {
        val sw = StringWriter(256)
        val pw = PrintWriter(sw, false)
        t.printStackTrace(pw)
        pw.flush()
        return sw.toString()
    }
}
