/*
 * Gives one shared ASDKPrefs store per process, named by the app's package name plus "_asdk_env",
 * created lazily by getInstance with double-checked locking so concurrent first callers share the
 * same instance.
 */
package com.valsaro.environmentsdk.utils

import android.content.Context

import androidx.annotation.Keep

import com.valsaro.asdkcommons.ASDKPrefs

@Keep
class EnvironmentPref private constructor(context: Context) :
    ASDKPrefs(context.packageName + "_asdk_env") {
    companion object {

        private var envPrefs: EnvironmentPref? = null

        const val PREF_ENV_NAME = "asdk_env"

        @Keep
        @JvmStatic
        fun getInstance(context: Context): EnvironmentPref {


            var preferences = envPrefs
            if (preferences == null) {
                synchronized(this) {
                    preferences = envPrefs
                    // This is re-checked under the lock so a thread that was waiting does not
                    // build a second instance; the first caller's context is used and later
                    // contexts are ignored.
                    if (preferences == null) {
                        preferences =
                            EnvironmentPref(context)
                        envPrefs =
                            preferences
                    }
                }
            }
            return preferences!!
        }
    }


}
