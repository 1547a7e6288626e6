package app.device

import f.c.d.i_2

/**
 * The companion holds a single i_2 instance, created once when the class is loaded.
 */
class DeviceConstants {
    companion object {
        /** Shared default instance */
        @JvmField
        val defaultInstance = i_2()
    }
}
