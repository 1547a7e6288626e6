package app.device

import com.google.gson.Gson

/**
 * The companion holds a single Gson instance, created once when the class is loaded.
 */
class DeviceConstants {
    companion object {
        /** Shared default instance */
        @JvmField
        val defaultInstance = Gson()
    }
}
