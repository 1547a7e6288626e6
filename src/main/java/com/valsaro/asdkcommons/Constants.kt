/*
 * Base64 flags shared by ASDKPrefs byte-array writes and reads.
 */
package com.valsaro.asdkcommons

import android.util.Base64

import androidx.annotation.Keep

@Keep
internal object Constants {
    const val BASE64_DAT_FLAGS = Base64.NO_WRAP
}
