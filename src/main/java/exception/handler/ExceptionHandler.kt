package exception.handler

/**
 * The SDK's exception handler; the factories make sure it exists before they build an exception.
 */
class ExceptionHandler private constructor() {
    companion object {
        @Volatile
        private var instance: ExceptionHandler? = null

        @JvmStatic
        fun getInstance(): ExceptionHandler =
            instance ?: synchronized(this) { instance ?: ExceptionHandler().also { instance = it } }
    }
}
