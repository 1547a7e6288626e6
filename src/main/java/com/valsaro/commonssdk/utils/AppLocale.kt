package com.valsaro.commonssdk.utils

import androidx.core.os.ConfigurationCompat
import android.content.res.Resources

/**
 * The app's languages as the APIs take them in accept-language ("en-US").
 */
object AppLocale {
    /**
     * The [index]th of the device's preferred locales as a language tag, "en-US" when there is none.
     */
    @JvmStatic
    fun getLocaleStringForApi(index: Int): String {
        val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
        return if (index < locales.size()) locales.get(index)!!.toLanguageTag() else "en-US"
    }
}
