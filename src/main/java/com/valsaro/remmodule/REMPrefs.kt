/*
 * Provides one process-wide REMPrefs, an ASDKEnvPrefs store named by REM_PREFERENCES_NAME for the
 * environment held in AppConfig.instance at first access.
 */
package com.valsaro.remmodule

import androidx.annotation.Keep
import f.g.b.request.AppConfig
import com.valsaro.asdkcommons.ASDKEnvPrefs

/**
 * A class that manages the REM preferences
 *
 * @constructor Builds an instance of [REMPrefs]
 */
@Keep
class REMPrefs private constructor() :
    ASDKEnvPrefs(REM_PREFERENCES_NAME, AppConfig.instance.environment) {

    companion object {

        const val KEY_BACKUP_REM_REPORT = "com.valsaro.remmodule_BACKUP_REM_REPORT"

        private var remPrefs: REMPrefs? = null
        private const val REM_PREFERENCES_NAME = "com.valsaro.remmodule_ASDK_REM"

        @JvmStatic
        @Keep
        fun getInstance(): REMPrefs {
            // Double-checked locking: the unsynchronized read skips the lock once the instance
            // exists, and the second read inside the lock stops two threads from building separate
            // instances.
            return remPrefs ?: synchronized(this) {
                remPrefs ?: REMPrefs().also { remPrefs = it }
            }
        }
    }
}
