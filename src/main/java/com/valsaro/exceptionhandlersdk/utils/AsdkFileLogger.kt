/*
 * Writes log lines to a file in the app's external cache directory through one background thread.
 * The public calls appendString, flush, deleteLogFile and terminate only put a LogMessage on a
 * shared queue; run(), started once by createLogger, takes each message and writes, flushes,
 * deletes or closes the target logger's file. At most one instance is created, since createLogger
 * returns null once tmofileLogger is set. Commands are marker strings, so a logged line equal to
 * one of them is handled as that command.
 */
package com.valsaro.exceptionhandlersdk.utils

import android.content.Context

import androidx.annotation.Keep

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue

@Keep
class AsdkFileLogger private constructor(
        context: Context,
        fileName: String
) : Runnable {

    private val name: String
    /**
     * Stays null when the file could not be created, and every write or flush checks for null
     * first, so such a logger silently drops its lines.
     */
    private var out: Writer? = null
    private var outFile: File? = null

    /**
     * When true, each line gets a timestamp prefix in yyyy-MM-dd HH:mm:ss:SSS form followed by a
     * space.
     */
    var isAddPrefix: Boolean

    init {
        name = fileName
        // openFile also assigns outFile and out itself; an existing file is reopened for
        // appending.
        outFile = openFile(context, fileName)
        isAddPrefix = true
    }

    /**
     * Runs on the worker thread for the terminate command; removing the entry from loggers keeps
     * the finally block of run() from closing this writer a second time. The companion running
     * flag is not changed, so the thread keeps waiting on the queue.
     */
    private fun cleanUp() {
        try {
            if (out != null) out!!.close()
            outFile = null
            loggers.remove(name)
        } catch (error: IOException) {
            AsdkLog.e("Clean-up issue(s): " + error.message)
        }
    }

    /**
     * Closes the writer before deleting; out is left set, so a later append writes to a closed
     * writer and its IOException is caught and printed in appendStringToFile.
     */
    private fun delete() {
        try {
            if (out != null) out!!.close()
            if (outFile != null) {
                val deleted = outFile!!.delete()
                if (deleted) {
                    AsdkLog.d("Deleted file: $name")
                } else {
                    AsdkLog.d("Failed to delete file: $name. File might not exist.")
                }
            }
        } catch (error: Exception) {
            AsdkLog.e("Deleting file issue(s): " + error.message)
        }
    }

    private fun flushFile() {
        if (out == null) return
        out!!.flush()
    }

    private fun openFile(
            context: Context,
            fileName: String
    ): File? {
        return try {
            outFile = File(context.externalCacheDir, fileName)
            val result = outFile!!.createNewFile()
            // createNewFile returns false for a file that already exists, so the exists() check
            // lets an existing log be reopened and appended to.
            if (result || outFile!!.exists()) {
                // Opens in append mode with an 8 KB buffer; the writer is created for a new
                // file or an existing one.
                out = BufferedWriter(FileWriter(outFile, true), OUT_BUFFER_SIZE)
            }
            AsdkLog.d("Log creation result: $result")
            outFile
        } catch (error: IOException) {
            AsdkLog.e("Cannot create log file: " + error.localizedMessage)
            // init stores this null in outFile and out stays null, so later writes do nothing.
            null
        }
    }
    /**************************************************************************
     * Public Methods
     */
    fun appendString(aString: String) {
        // Returns at once without blocking, because the queue is unbounded; the worker thread
        // writes the line later, in the order messages were queued.
        val logMessage = LogMessage()
        logMessage.logger = this
        logMessage.message = aString
        inputQueue.add(logMessage)
    }

    /**
     * Flushes after every line, so each record reaches the file even if no flush or terminate
     * command is ever sent; an IOException is printed and not rethrown.
     */
    fun appendStringToFile(str: String) {
        try {
            if (out != null) {
                if (isAddPrefix) {
                    val mills = System.currentTimeMillis()
                    out!!.write(datePrefix.format(Date(mills)) + str)
                } else {
                    out!!.write(str)
                }
                out!!.write("\n")
                out!!.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun deleteLogFile() {
        val logMessage = LogMessage()
        logMessage.logger = this
        logMessage.message = DELETE_STR
        inputQueue.add(logMessage)
    }

    fun flush() {
        val logMessage = LogMessage()
        logMessage.logger = this
        logMessage.message = FLUSH_STR
        inputQueue.add(logMessage)
    }

    override fun run() {
        Thread.currentThread().name = name
        // running is shared by all instances and is never set to false here, so the loop ends only
        // when an exception other than InterruptedException escapes, for example an IOException
        // thrown by flushFile.
        running = true
        try {
            while (running) {
                try {
                    // take() blocks this thread until a message is queued.
                    val logMessage = inputQueue.take()
                    val logger = logMessage.logger
                    val message = logMessage.message
                    if (logger == null || message == null) {
                        continue
                    }
                    // Markers are compared by string equality and tested before treating the text
                    // as an ordinary line.
                    if (message == TERMINATE_STR) {
                        logger.cleanUp()
                    } else if (message == FLUSH_STR) {
                        logger.flushFile()
                    } else if (message == DELETE_STR) {
                        logger.delete()
                    } else {
                        logger.appendStringToFile(message)
                    }
                } catch (error: InterruptedException) {
                    // Interruption is logged and the loop goes on taking messages; it does not
                    // stop the thread.
                    AsdkLog.w(error)
                }
            }
        } finally {
            // When the loop exits, closes the writer of every logger still registered.
            try {
                for (flogger in loggers.values) {
                    if (flogger != null && flogger.out != null) {
                        flogger.out!!.close()
                    }
                }
            } catch (error: IOException) {
                AsdkLog.e("Error closing file.")
            }
        }
    }

    fun terminate() {
        val logMessage = LogMessage()
        logMessage.logger = this
        logMessage.message = TERMINATE_STR
        inputQueue.add(logMessage)
    }

    private inner class LogMessage {
        var logger: AsdkFileLogger? = null
        var message: String? = null
    }

    companion object {
        /**
         * 8 * 1024 = 8192 characters of BufferedWriter buffer.
         */
        private val OUT_BUFFER_SIZE = 8 * 1024

        // ------ Control ----
        private val TERMINATE_STR = "com.valsaro.exceptionhandlersdkAsdkFileLogger.Terminate"
        private val FLUSH_STR = "com.valsaro.exceptionhandlersdkAsdkFileLogger.Flush"
        private val DELETE_STR = "com.valsaro.exceptionhandlersdkAsdkFileLogger.Delete"

        // -- Thread control --
        private var running = false
        private var busCount = 0

        // -------------------
        private val datePrefix = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS ", Locale.ENGLISH)
        private var tmofileLogger: AsdkFileLogger? = null

        /**
         * Shared by every instance; each message carries its target logger, so a single worker can
         * dispatch all of them.
         */
        private val inputQueue = LinkedBlockingQueue<LogMessage>()

        private var loggers = HashMap<String, AsdkFileLogger?>()

        /**
         * Throws IllegalStateException only on a first call with an empty fileName; returns the
         * new logger on the first successful call and null on every later one, whatever file name
         * is passed.
         */
        @JvmStatic
        @Throws(IllegalStateException::class)
        fun getTmoFileLogger(context: Context, fileName: String) = createLogger(context, fileName)

        private fun createLogger(context: Context, fileName: String): AsdkFileLogger? {
            // Double-checked: the outer test skips the lock once the logger exists, and the inner
            // test keeps two threads that both passed it from creating two loggers.
            if (tmofileLogger == null) {
                synchronized(AsdkFileLogger::class.java) {
                    check(fileName.isNotEmpty()) { "TmoFileLogger must have a valid context and fileName" }
                    if (tmofileLogger == null) {
                        tmofileLogger = AsdkFileLogger(context, fileName)
                        // Replaces the registry with a fresh map that holds only this logger.
                        loggers = HashMap()
                        loggers.put(fileName, tmofileLogger)

                        // Start the thread that drains the input queue into the log file.
                        Thread(tmofileLogger).start()
                        return tmofileLogger
                    }
                }
            }
            return null
        }
    }
}
