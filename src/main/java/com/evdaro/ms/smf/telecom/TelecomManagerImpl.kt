/*
 * Answers identity queries for GID1, GID2 and a carrier id, first from values read on the device
 * through Carrier. Depending on the client API level, it can then send numbered local requests
 * with an extras Bundle through services. The token-taking methods do the lookup. The
 * clientId/clientSecret overloads get a token with retrieveToken, call those methods, and on a
 * RecoverableAuthException refresh the token once and retry. hasOmadm and startHfa run only when
 * this app is the registered framework client package, and instances come from the companion get.
 */
package com.evdaro.ms.smf.telecom

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import com.evdaro.ms.smf.BaseManager
import com.evdaro.ms.smf.ServiceConnector
import com.evdaro.ms.smf.SprintServices
import com.evdaro.ms.smf.exceptions.ClientException
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.internal.util.Carrier
import com.evdaro.ms.smf.internal.util.PackageUtils
import com.evdaro.ms.smf.internal.util.SprintExtensionInterface
import com.evdaro.ms.smf.oauth.OAuthToken
import org.json.JSONObject
import logging.TreeLogger

/**
 * Holds the caller's context and an optional subscription id; only getGid1 uses the subscription
 * id, both to pick the Carrier lookup and to send it in the request extras.
 */
class TelecomManagerImpl private constructor(
    val context: Context,
    val subscriptionId: Int?
) : BaseManager(context.applicationContext), TelecomManager {

    /**
     * connector.context is the context used for every Carrier lookup and package check below.
     */
    private val connector: ServiceConnector = ServiceConnector.get(context.applicationContext)
    /**
     * services supplies clientApiLevel, which decides whether remote requests are sent at all, and
     * local(code, extras), whose JSONObject result may be null.
     */
    private val services: SprintServices = SprintServices[context.applicationContext]

    @Throws(
        GenericErrorException::class,
        MissingParameterException::class,
        RecoverableAuthException::class,
        UnrecoverableAuthException::class,
        ClientException::class
    )
    override fun getGid1(token: OAuthToken?): String? {
        // The extras carry the token as JSON under smf_oauth_token and, when set, the subscription
        // id under smf_subscription_id; without a token no token entry is added.
        var extras = Bundle()
        if (token != null) {
            extras.putString("smf_oauth_token", token.toJsonString())
        }
        subscriptionId?.let {
            extras.putInt("smf_subscription_id", subscriptionId)
        }

        // With a subscription id the per-subscription Carrier lookup is used, otherwise the
        // default one.
        val carrier =
            if (null != subscriptionId) Carrier[connector.context, subscriptionId] else Carrier[connector.context]
        var gid1 = carrier.gid1
        // A non-empty device value is returned without any remote request.
        if (gid1.isNotEmpty()) {
            return gid1!!
        }

        // Clients below API level 2 get no remote fallback, and the method returns null.
        if (services.clientApiLevel >= 2) {
            val result = services.local(6, extras) ?: return null
            // Only a response containing the gid1 key yields a value; a null response or one
            // without the key gives null.
            if (result.has("gid1")) {
                gid1 = result.optString("gid1")
                return gid1
            }
        }
        return null
    }

    @Throws(
        GenericErrorException::class,
        MissingParameterException::class,
        RecoverableAuthException::class,
        UnrecoverableAuthException::class,
        ClientException::class
    )
    override fun getGid2(token: OAuthToken?): String? {
        val extras = Bundle()
        if (token != null) {
            extras.putString("smf_oauth_token", token.toJsonString())
        }
        // Unlike getGid1, the default Carrier is always used and no subscription id is put in the
        // extras.
        val carrier = Carrier[connector.context]
        val gid2 = carrier.gid2
        if (gid2!!.isNotEmpty()) {
            return gid2
        }
        if (services.clientApiLevel >= 2) {
            // Request code 7 asks the client for GID2, in the same way that code 6 asks for GID1.
            val result = services.local(7, extras) ?: return null
            if (result.has("gid2")) {
                return result.optString("gid2")
            }
        }
        return null
    }

    @Throws(
        GenericErrorException::class,
        MissingParameterException::class,
        RecoverableAuthException::class,
        UnrecoverableAuthException::class,
        ClientException::class
    )
    /**
     * Checks run in this order: device GID1, device LTE IMSI prefix, device carrier id, then, for
     * client API level 4 or higher, client GID1, the network operator and the client's carrier id
     * request; the first check that matches decides the result.
     */
    override fun getCarrierId(token: OAuthToken?): String? {
        val extras = Bundle()
        if (token != null) {
            extras.putString("smf_oauth_token", token.toJsonString())
        }
        val carrier = Carrier[connector.context]
        var gid1 = carrier.gid1
        var result: JSONObject
        if (gid1!!.isNotEmpty()) {
            TreeLogger.info("getCarrierId(): Returning the retrieved GID1: %s from the calling application side", gid1)
            // Any GID1 beginning with A maps to WHOLESALE before truncation or table lookup.
            if (gid1.startsWith("A")) {
                return "WHOLESALE"
            }
            // Longer values are cut to their first six characters and upper-cased, so 000002ffff
            // becomes 000002 and matches; values of six characters or fewer are compared
            // unchanged, so four-character keys match only in the case shown. An unmatched GID1
            // falls through to the IMSI check.
            if (gid1.length > 6) {
                gid1 = gid1.substring(0, 6).uppercase()
            }
            // Known GID1 values mapped to their carrier ids
            when (gid1) {
                "000001" -> return "SPRINT"
                "000002" -> return "BOOST"
                "6230" -> return "BOOST"
                "000003" -> return "VIRGIN"
                "000006" -> return "823"
                "1A53" -> return "823"
                "544D" -> return "TMOBILE"
                "000004" -> return "SPRPRE"
            }
        }
        val lteImsi = carrier.lteImsi
        if (lteImsi!!.isNotEmpty()) {
            // An IMSI with the prefix 310260 is recognised even when GID1 was empty or unmatched.
            if (lteImsi.startsWith("310260")) {
                return "TMOBILE"
            }
        }
        val carrierId = carrier.carrierId
        // A non-empty device carrier id is returned as read, without going through the GID1 table.
        if (carrierId!!.isNotEmpty()) {
            TreeLogger.info(
                "getCarrierId(): Returning the retrieved Carrier ID: %s from the calling application side using system properties",
                carrierId
            )
            return carrierId
        }
        if (services.clientApiLevel >= 4) {
            // optString returns an empty string when gid1 is absent, which fails every check below
            // and falls through to the operator check.
            result = services.local(6, extras) ?: return null
            gid1 = result.optString("gid1")
            TreeLogger.info("getCarrierId(): Returning the retrieved GID1: %s from the client", gid1)
            if (gid1!!.startsWith("A")) {
                return "WHOLESALE"
            }
            if (gid1.length > 6) {
                gid1 = gid1.substring(0, 6).uppercase()
            }
            // Known GID1 values mapped to their carrier ids
            when (gid1) {
                "000001" -> return "SPRINT"
                "000002" -> return "BOOST"
                "6230" -> return "BOOST"
                "000003" -> return "VIRGIN"
                "000006" -> return "823"
                "1A53" -> return "823"
                "544D" -> return "TMOBILE"
                "000004" -> return "SPRPRE"
            }
            // If the telephony service is unavailable, operator is null and this comparison is
            // false.
            val telManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            val operator = telManager?.networkOperator
            if (operator == "310260") {
                return "TMOBILE"
            }
            // Request code 8 is the last step; a null response, a missing key or an empty
            // carrierId all end in null.
            result = services.local(8, extras) ?: return null
            if (result.has("carrierId")) {
                TreeLogger.info(
                    "getCarrierId(): Returning the retrieved Carrier ID object: %s from the client",
                    result.toString()
                )
                val carrierId = result.optString("carrierId")
                if (carrierId.isNotEmpty()) {
                    return carrierId
                }
            }
        }
        return null
    }

    @Throws(
        GenericErrorException::class,
        MissingParameterException::class,
        UnrecoverableAuthException::class,
        ClientException::class
    )
    /**
     * If retrieveToken itself throws RecoverableAuthException, token is still null and no refresh
     * happens. If the lookup with a retrieved token throws it, the token is refreshed and the
     * lookup retried once. A second RecoverableAuthException is swallowed and null returned, while
     * the other declared exceptions propagate.
     */
    override fun getCarrierId(clientId: String, clientSecret: String): String? {
        var token: OAuthToken? = null
        try {
            token = retrieveToken(clientId, clientSecret)
            if (token != null) {
                TreeLogger.debug("getCarrierId(): Token retrieved")
                val carrierId = getCarrierId(token)
                if (carrierId != null) {
                    return carrierId
                }
            }
        } catch (ex: RecoverableAuthException) {
            TreeLogger.error(ex, "getCarrierId(): Refreshing Token")
            try {
                token = if (token == null) null else refreshToken(token)
                if (token != null) {
                    return getCarrierId(token)
                }
            } catch (e: RecoverableAuthException) {
                // Ignore
            }
        }
        return null
    }

    @Throws(
        GenericErrorException::class,
        MissingParameterException::class,
        UnrecoverableAuthException::class,
        ClientException::class
    )
    /**
     * Follows the same token flow as the carrier id overload: one refresh and retry on
     * RecoverableAuthException, otherwise null.
     */
    override fun getGid1(clientId: String, clientSecret: String): String? {
        var token: OAuthToken? = null
        try {
            token = retrieveToken(clientId, clientSecret)
            if (token != null) {
                TreeLogger.debug("getGid1(): Token retrieved")
                return getGid1(token)
            }
        } catch (ex: RecoverableAuthException) {
            TreeLogger.error(ex, "getGid1(): Refreshing Token")
            try {
                token = if (token == null) null else refreshToken(token)
                if (token != null) {
                    return getGid1(token)
                }
            } catch (e: RecoverableAuthException) {
                // Ignore
            }
        }
        return null
    }

    @Throws(
        GenericErrorException::class,
        MissingParameterException::class,
        UnrecoverableAuthException::class,
        ClientException::class
    )
    /**
     * Follows the same token flow, delegating to getGid2(token) for the default Carrier.
     */
    override fun getGid2(clientId: String, clientSecret: String): String? {
        var token: OAuthToken? = null
        try {
            token = retrieveToken(clientId, clientSecret)
            if (token != null) {
                TreeLogger.debug("getGid2(): Token retrieved")
                return getGid2(token)
            }
        } catch (ex: RecoverableAuthException) {
            TreeLogger.error(ex, "getGid2(): Refreshing Token")
            try {
                token = if (token == null) null else refreshToken(token)
                if (token != null) {
                    return getGid2(token)
                }
            } catch (e: RecoverableAuthException) {
                // Ignore
            }
        }
        return null
    }

    override fun hasOmadm(): Boolean {
        val context = connector.context
        val client = PackageUtils.getFrameworkClientPackage(context)
        val assertsClientSet = !client.isNullOrEmpty()
        val isThisPackageSet = client == context.packageName
        // Throws SecurityException unless the framework client package is set and equals this
        // app's own package name, so only that app can reach hasOma.
        if (!assertsClientSet || !isThisPackageSet) {
            throw SecurityException("Must be SMF client")
        }
        return SprintExtensionInterface.hasOma(context)
    }

    override fun startHfa(): Boolean {
        val context = connector.context
        val client = PackageUtils.getFrameworkClientPackage(context)
        val assertsClientSet = !client.isNullOrEmpty()
        val isThisPackageSet = client == context.packageName
        // Applies the same client-package check before calling startHfa on the extension
        // interface.
        if (!assertsClientSet || !isThisPackageSet) {
            throw SecurityException("Must be SMF client")
        }
        return SprintExtensionInterface[context].startHfa()
    }

    companion object {
        @Volatile
        private var instance: TelecomManagerImpl? = null
        /**
         * Returns instance when it is non-null; otherwise builds a TelecomManagerImpl with the
         * given context and subscription id inside a lock on the companion object.
         */
        fun get(context: Context, subscriptionId: Int?): TelecomManagerImpl {
            return instance ?: synchronized(this) {
                instance ?: TelecomManagerImpl(context, subscriptionId)
            }
        }
    }
}
