/*
 * Lists the deployment environments; getName maps a position back to a constant's name, for
 * example 0 to "PROD".
 */
package com.valsaro.environmentsdk

import androidx.annotation.Keep

@Keep
enum class Environment {
    PROD,
    PPD,
    PPD2,
    STAGING,
    STAGING2,
    PLAB01,
    QA2,
    ILAB01,
    QLAB07,
    QLAB02,
    QLAB06,
    QLAB01,
    TV_TMM;

    companion object {
        @JvmStatic
        fun getName(index: Int): String {
            return Environment.values()[index].name
        }
    }
}
