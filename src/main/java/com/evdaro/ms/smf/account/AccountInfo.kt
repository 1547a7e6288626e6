package com.evdaro.ms.smf.account

import android.os.Parcelable
import org.json.JSONObject

/**
 * The **AccountInfo** interface is a representation of SMF account data object, see below for definition and
 * possible values returned from SMF API services.
 *
 * See [AccountInfoImpl]
 */
interface AccountInfo : Parcelable {

    /**
     * The status values are single-letter codes compared as exact strings; a closed account is
     * "N", not "C", which is the cancelled code.
     */
    companion object {
        /** Open account status. */
        const val ACCOUNT_STATUS_OPEN = "O"
        /** Suspended account status. */
        const val ACCOUNT_STATUS_SUSPENDED = "S"
        /** Closed account status. */
        const val ACCOUNT_STATUS_CLOSED = "N"
        /** Cancelled account status. */
        const val ACCOUNT_STATUS_CANCELLED = "C"
        /** Tentative account status. */
        const val ACCOUNT_STATUS_TENTATIVE = "T"
    }

    /** The account's BAN. */
    val accountNumber: String

    /** The account's brand. */
    val brand: String

    /**
     * The account status.
     * See account's status constants:
     * [ACCOUNT_STATUS_OPEN]
     * [ACCOUNT_STATUS_SUSPENDED]
     * [ACCOUNT_STATUS_CLOSED]
     * [ACCOUNT_STATUS_CANCELLED]
     * [ACCOUNT_STATUS_TENTATIVE]
     */
    val status: String

    /**
     * The account type.
     */
    val accountType: String

    /**
     * The account subtype.
     */
    val accountSubtype: String

    /** The number of active subscribers under the account. */
    val activeSubscriberCount: Int

    /** True if the account listed is delinquent, otherwise false. */
    val isDelinquent: Boolean

    /** The account's bill cycle start day. */
    val billCycleStartDay: Int?

    /**
     * The date the account was opened.
     */
    val startDate: String

    /** The account's preferred language setting. */
    val preferredLanguage: String

    /** The MDN of the account's administrator. */
    val adminMdn: String?

    /**
     * The account's zip code.
     */
    val zipCode: String?

    /**
     * The total amount due for the account cycle. Null if not available.
     */
    val totalDue: String?

    /**
     * If the account has a spending limit set.
     */
    val hasSpendingLimit: Boolean

    /**
     * Utility method to structure this objects data into JSON.
     */
    fun toJSON(): JSONObject

    /**
     * Utility method to print this object in readable format.
     */
    override fun toString(): String
}
