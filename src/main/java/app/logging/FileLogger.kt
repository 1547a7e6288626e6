/*
 * Appends text lines to a file in the app's external cache directory, either directly through
 * write or through run, which drains a queue shared by all instances and hands each LogRequest to
 * the FileLogger it names. A request whose message equals one of the three action strings closes,
 * flushes or deletes that logger instead of writing text. The queue, the name-keyed logger map,
 * the running flag, the thread counter and the timestamp format live in the companion object, so
 * every instance and every run thread works on the same state.
 */
package app.logging

import android.content.Context
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue

/**
 * Implements the application's file logger.
 * @property fileName name of the log file.
 */
class FileLogger(context: Context?, fileName: String) : Runnable {

    /**
     * Unit of work taken from the queue in run: the logger that must handle it and either text to
     * write or one of the action strings.
     */
    inner class LogRequest{
        var logger: FileLogger? = null
        var message: String? = null
    }

    companion object{
        /**
         * These strings are matched by equality against a request's message in run, so text equal
         * to one of them is treated as a command and never written.
         */
        private val terminateAction      = "com.valsaro.pr.androidcommon${FileLogger::class.java.simpleName}.Terminate"
        private val flushAction          = "com.valsaro.pr.androidcommon${FileLogger::class.java.simpleName}.Flush"
        private val deleteAction         = "com.valsaro.pr.androidcommon${FileLogger::class.java.simpleName}.Delete"
        private var instance: FileLogger?    = null
        /**
         * Time comes first, then day, month and two-digit year; the trailing space separates the
         * stamp from the message text.
         */
        private val dateFormat = SimpleDateFormat("HH:mm:ss-dd.MM.yy ", Locale.ENGLISH)
        private var running = false
        /**
         * Bounded at 1024 requests; take in run blocks while the queue is empty.
         */
        private var inputQueue: ArrayBlockingQueue<LogRequest>? = ArrayBlockingQueue(1024)
        /**
         * Keyed by file name; close removes an entry, and the finally block in run closes the
         * writers of the entries still present.
         */
        private var loggers: HashMap<String, FileLogger>? = HashMap()
        private var threadCount     = 0
    }

    /**
     * Nullable because delete clears it after removing the file.
     */
    private var fileName: String? = fileName
    private var writer: Writer? = null
    private var file: File? = null
    /**
     * When true, write prefixes each line with the current time formatted by dateFormat.
     */
    var timestamped = true

    init {
        if (context == null) {
            AppLog.errorWithCaller("Context not set!")
        }
        else {
            // FileWriter opens the file in append mode, so earlier lines are kept; an IOException
            // here leaves writer null, which makes write do nothing.
            file = File(context.externalCacheDir, fileName)
            try {
                val res = file!!.createNewFile()
                writer = BufferedWriter(FileWriter(file!!, true), 8192)
                AppLog.d("Log creation result: $res")
            }
            catch (e: IOException) {
                AppLog.errorWithCaller("Cannot create log file: " + e.localizedMessage)
            }
        }
    }

    /**
     * Null or empty messages are skipped; each line gets a newline and is flushed at once, so the
     * buffer holds at most one line between calls.
     */
    fun write(message: String?) {
        if (writer != null && message != null && message.isNotEmpty()) {
            try {
                if (timestamped) {
                    val millis = System.currentTimeMillis()
                    writer!!.write(dateFormat.format(Date(millis)) + message)
                }
                else
                    writer!!.write(message)
                writer!!.write("\n")
                writer!!.flush()
            }
            catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Flushes and closes the writer and drops this instance from the shared map; writer itself
     * stays set, and an IOException is swallowed.
     */
    fun close() {
        try {
            writer?.flush()
            writer?.close()
            file = null
            loggers!!.remove(fileName)
        }
        catch (e:IOException){}
    }

    /**
     * Closes the writer before deleting the file, then clears file and fileName; a null file is
     * reported with the same message the constructor uses for a missing context.
     */
    fun delete() {
        if (file != null) {
            if (file!!.exists()) {
                try {
                    writer!!.close()
                    file!!.delete()
                    file = null
                    AppLog.d("Deleted file: $fileName")
                    fileName = null
                }
                catch (e:Exception) {
                    AppLog.errorWithCaller("Failed to delete file: " + fileName)
                }
            }
            else
                AppLog.d("file does not exist no need to delete.")
        }
        else
            AppLog.errorWithCaller("Context not set!")
    }

    override fun run() {
        // Unnamed loggers get thread names such as FileLogger0, FileLogger1 from the shared
        // counter.
        if (fileName != null)
            Thread.currentThread().name = fileName!!
        else
            Thread.currentThread().name = "${FileLogger::class.java.simpleName}${threadCount++}"

        // Loops until the shared running flag is false; an interrupt while waiting is logged as a
        // warning and the loop keeps taking requests.
        running = true
        try {
            while (running) {
                try {
                    val lqe: LogRequest = inputQueue!!.take()
                    val logger = lqe.logger
                    val message = lqe.message
                    // Each action applies to the logger carried in the request, which need not be
                    // this instance; any other text goes to that logger's write.
                    if (terminateAction == message) {
                        logger!!.close()
                    }
                    else if (flushAction == message) {
                        try {
                            logger!!.writer!!.flush()
                        }
                        catch(e: IOException){}
                    }
                    else if (deleteAction == message){
                        logger!!.delete()
                    }
                    else
                        logger!!.write(lqe.message)
                }
                catch (e: InterruptedException) {TmoLog.println(TmoLog.LOG_WARN, "", true, e)}
            }
        }
        finally {
            // On exit the writers of all loggers left in the shared map are closed; an IOException
            // ends this loop and is logged.
            try {
                for (logger in loggers!!.values) {
                    if (logger!!.writer != null)
                        logger.writer!!.close()
                }
            }
            catch (e: IOException) {
                AppLog.errorWithCaller("Error closging file.")
            }
        }

    }
}
