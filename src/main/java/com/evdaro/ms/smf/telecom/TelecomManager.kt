/*
 * Declares the interface for reading carrier identification values, with two Boolean-returning
 * calls, hasOmadm and startHfa, and a set of shared constants. Callers get an implementation
 * through the companion's get functions, and both of them hand off to TelecomManagerImpl.get. Each
 * identifier lookup has two overloads, one taking an optional OAuth token and one taking a client
 * id and secret, and both return a nullable string. The companion also holds single-bit identifier
 * flags and fixed carrier id and prefix strings.
 */
package com.evdaro.ms.smf.telecom

import android.content.Context
import com.evdaro.ms.smf.exceptions.ClientException
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken

interface TelecomManager {

    @Throws(
        GenericErrorException::class,
        MissingParameterException::class,
        RecoverableAuthException::class,
        UnrecoverableAuthException::class,
        ClientException::class
    )
    fun getCarrierId(token: OAuthToken?): String?

    @Throws(
        GenericErrorException::class,
        MissingParameterException::class,
        UnrecoverableAuthException::class,
        ClientException::class
    )
    fun getCarrierId(clientId: String, clientSecret: String): String?

    @Throws(
        GenericErrorException::class,
        MissingParameterException::class,
        RecoverableAuthException::class,
        UnrecoverableAuthException::class,
        ClientException::class
    )
    fun getGid1(token: OAuthToken?): String?

    @Throws(
        GenericErrorException::class,
        MissingParameterException::class,
        UnrecoverableAuthException::class,
        ClientException::class
    )
    fun getGid1(clientId: String, clientSecret: String): String?

    @Throws(
        GenericErrorException::class,
        MissingParameterException::class,
        RecoverableAuthException::class,
        UnrecoverableAuthException::class,
        ClientException::class
    )
    fun getGid2(token: OAuthToken?): String?

    @Throws(
        GenericErrorException::class,
        MissingParameterException::class,
        UnrecoverableAuthException::class,
        ClientException::class
    )
    fun getGid2(clientId: String, clientSecret: String): String?

    fun hasOmadm(): Boolean

    fun startHfa(): Boolean

    companion object {

        /**
         * Passes null as the subscription id; the two-argument form forwards its value unchanged.
         */
        fun get(context: Context): TelecomManager {
            return TelecomManagerImpl.get(context, null)
        }

        fun get(context: Context, subscriptionId: Int?): TelecomManager {
            return TelecomManagerImpl.get(context, subscriptionId)
        }

        /**
         * Each flag is a distinct power of two, so several fit in one Int: IDENTIFIER_MEID (4) OR
         * IDENTIFIER_ICCID (16) gives 20, and AND with a flag tests for it. IDENTIFIER_NONE is 0,
         * the empty set.
         */
        const val IDENTIFIER_NONE = 0
        const val IDENTIFIER_CDMA_MDN = 1 shl 0
        const val IDENTIFIER_CDMA_MSID = 1 shl 1
        const val IDENTIFIER_MEID = 1 shl 2
        const val IDENTIFIER_AUTHENTICATION_TOKEN = 1 shl 3
        const val IDENTIFIER_ICCID = 1 shl 4
        const val IDENTIFIER_LTE_IMSI = 1 shl 5
        const val IDENTIFIER_IMEI = 1 shl 6
        const val IDENTIFIER_MSISDN = 1 shl 7
        const val IDENTIFIER_EUIMID = 1 shl 8
        const val IDENTIFIER_CDMA_NAI = 1 shl 9
        const val IDENTIFIER_IMPU = 1 shl 10
        const val IDENTIFIER_IMPI = 1 shl 11
        const val IDENTIFIER_MEID_DECIMAL = 1 shl 12
        const val IDENTIFIER_IMEI_DECIMAL = 1 shl 13

        const val SPRINT_CARRIER_ID = "SPRINT"
        const val VMU_CARRIER_ID = "VIRGIN"
        const val BOOST_CARRIER_ID = "BOOST"
        const val ASSURANCE_CARRIER_ID = "823"
        const val TMOBILE_CARRIER_ID = "TMOBILE"
        const val SPRINT_PREPAID_CARRIER_ID = "SPRPRE"
        const val WHOLESALE_CARRIER_ID = "WHOLESALE"

        const val BOOST_GID1 = "6230"
        const val ASSURANCE_GID1 = "1A53"
        const val TMOBILE_GID1 = "544D"
        const val METRO_GID1 = "6D38"

        /**
         * These are prefixes rather than full values, and LEGACY_WHOLESALE_GID1_PREFIX is a single
         * character, unlike the six-character others.
         */
        const val LEGACY_SPRINT_GID1_PREFIX = "000001"
        const val LEGACY_BOOST_GID1_PREFIX = "000002"
        const val LEGACY_VMU_GID1_PREFIX = "000003"
        const val LEGACY_SPRINT_PREPAID_GID1_PREFIX = "000004"
        const val LEGACY_ASSURANCE_GID1_PREFIX = "000006"
        const val LEGACY_WHOLESALE_GID1_PREFIX = "A"

    }

}
