/*
 * Holds a thread-safe map of Field objects and a helper that writes a reflection failure to the
 * error log and the app exception log.
 */
package reflect

import app.logging.AppLog
import app.logging.ErrorLog
import java.lang.reflect.Field
import java.util.concurrent.ConcurrentHashMap

@Suppress("Reflection")
open class ReflectionBase {
    companion object {
        private val fields: ConcurrentHashMap<String, Field> = ConcurrentHashMap()

        fun logReflectionFailure(methodName: String, exception: Exception) {
            ErrorLog.error("Reflection failed for '%s' method. Exception message: %s", methodName, exception.message)
            AppLog.logException(exception)
        }
    }
}
