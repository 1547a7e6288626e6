package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

/**
 * Company and sub-brand information.
 * @property companyIndicator one of the COMPANY_* values
 * @property subBrandCode
 */
interface CompanyInfo : Parcelable {
    val companyIndicator: String?
    val subBrandCode: String?
    fun toJSON(): JSONObject
    override fun toString(): String

    /**
     * These are the values expected in companyIndicator. That field is a plain nullable string, so
     * it can hold other values.
     */
    companion object {
        const val COMPANY_TMOBILE = "T-Mobile"
        const val COMPANY_SPRINT = "Sprint"
        const val COMPANY_WHOLESALE = "Wholesale"
    }
}
