package app.telephony

import android.content.Context
import android.telephony.TelephonyManager

/**
 * Access to the system's telephony service.
 */
object TelephonyHelper {
    @JvmStatic
    fun getTelephonyManager(context: Context): TelephonyManager =
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
}
