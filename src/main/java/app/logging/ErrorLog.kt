package app.logging

/**
 * Errors logged with a format string, on the error channel of [TmoLog].
 */
object ErrorLog {
    @JvmStatic
    fun error(format: String, vararg args: Any?) = TmoLog.error(String.format(format, *args))
}
