/*
 * Reports whether Android's automatic date/time or automatic time-zone setting is off by reading
 * Settings.Global; isAutoDateTimeSettingsDisabled combines the two checks and logs each state at
 * debug level.
 */
package com.valsaro.pr.eventcollector.utils

import android.content.Context
import android.provider.Settings

object DeviceSettings {

    private val TAG: String = DeviceSettings::class.java.simpleName

    @JvmStatic
    fun isAutoDateTimeSettingsDisabled(context: Context): Boolean {
        // These arguments are evaluated before CsdkLog.d checks its flag, so each setting is read
        // here even with debug logging off, and read again for the return value.
        CsdkLog.d(
            String.format(
                TAG + " isAutoDateTimeSettingsDisabled: %s, autoTime: %s, autoTimeZone: %s",
                if (isAutoTimeSettingsDisabled(context) || isAutoTimeZoneSettingsDisabled(context)) "yes" else "no",
                if (isAutoTimeSettingsDisabled(context)) "disabled" else "enabled",
                if (isAutoTimeZoneSettingsDisabled(context)) "disabled" else "enabled"))

        return isAutoTimeSettingsDisabled(context)
                || isAutoTimeZoneSettingsDisabled(context)
    }

    @Synchronized
    fun isAutoTimeSettingsDisabled(context: Context): Boolean {
        // Starts at -1 so a missing setting counts as disabled; only a stored value of 1 means
        // enabled.
        var autoTime = -1
        try {
            autoTime = Settings.Global.getInt(context.contentResolver,
                Settings.Global.AUTO_TIME)

        } catch (e: Settings.SettingNotFoundException) {
            CsdkLog.e(TAG + " isAutoTimeSettingsDisabled setting not found. " + e.message)
        }

        return autoTime != 1
    }

    @Synchronized
    fun isAutoTimeZoneSettingsDisabled(context: Context): Boolean {
        var autoTimeZone = -1
        try {
            autoTimeZone = Settings.Global.getInt(context.contentResolver,
                Settings.Global.AUTO_TIME_ZONE)

        } catch (e: Settings.SettingNotFoundException) {
            // Unlike the auto-time check, a missing time-zone setting is logged at debug rather
            // than error level.
            CsdkLog.d(TAG + " isAutoTimeZoneSettingsDisabled setting not found. " + e.message)
        }

        return autoTimeZone != 1
    }
}
