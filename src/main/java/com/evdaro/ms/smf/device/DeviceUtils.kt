package com.evdaro.ms.smf.device

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.evdaro.ms.smf.R
import com.evdaro.ms.smf.exceptions.ClientException
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken
import com.evdaro.ms.smf.telecom.TelecomManager
import logging.TreeLogger
import java.util.Locale

/**
 * Holds MCC followed by MNC as one string; matched by exact string equality against the network
 * operator and the configured MCC/MNC.
 */
private val whitelistedOperators = arrayOf("310120", "310260", "310240", "311490", "311870", "312530", "310000")

/**
 * Any match here is reported as a Sprint device, whatever the GID1.
 */
private val sprintOperators = arrayOf("310120", "311490", "311870", "312530", "310000")

/**
 * GID1 values are upper-cased before comparison, and startsWith also ignores case, so letter case
 * here does not matter.
 */
private val mvnoGid1Prefixes = arrayOf("000002", "6230", "000003", "000004", "000006", "1A53")

/**
 * Matching this MCC/MNC alone is not enough: it also needs a GID1 starting with sprintGid1Prefix.
 */
private const val sprintMccMnc = "310240"

private const val sprintGid1Prefix = "6230"

@Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class, UnrecoverableAuthException::class, ClientException::class)
fun isSprintDevice(context: Context, oAuthToken: OAuthToken?): Boolean {
    val appContext = context.applicationContext

    val telecomMgr = TelecomManager.get(appContext)
    // TelephonyManager may be absent, so networkOperator can be null and will then match no entry.
    val telMgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
    val networkOperator = telMgr?.networkOperator

    sprintOperators.forEach {
        if (it == networkOperator) {
            return true
        }
        // GID1 is fetched once per list entry until a match is found, so getGid1 may run several
        // times in one call.
        val gid1 = telecomMgr.getGid1(oAuthToken)?.toUpperCase(Locale.ROOT)
        if (networkOperator == sprintMccMnc && gid1 != null && gid1.startsWith(sprintGid1Prefix, true)) {
            return true
        }
    }

    // Defaulting to getting the MCC/MNC from the resources
    val mccMnc = with(context.resources.configuration) {
        "$mcc$mnc"
    }.also { TreeLogger.debug("isSprintDevice(): mcc/mnc=%s", it) }

    sprintOperators.forEach {
        if (it == mccMnc) {
            return true
        }
    }

    val gid1LowerCase = telecomMgr.getGid1(oAuthToken)?.toUpperCase(Locale.ROOT)
    // The configured MCC/MNC needs the same GID1 prefix condition as the network operator check.
    return mccMnc == sprintMccMnc && gid1LowerCase != null && gid1LowerCase.startsWith(sprintGid1Prefix, true)
}

/**
 * Returns `true` if the current network operator or the configured MCC/MNC is whitelisted.
 *
 * @return `true` if whitelisted. `false` otherwise.
 */
@Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class, UnrecoverableAuthException::class, ClientException::class)
fun isWhiteListedDevice(context: Context, oAuthToken: OAuthToken?): Boolean {

    val telMgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
    val networkOperator = telMgr?.networkOperator

    whitelistedOperators.forEach {
        if (it == networkOperator) {
            return true
        }
    }

    // Defaulting to getting the MCC/MNC from the resources
    val mccMnc = with(context.resources.configuration) {
        "$mcc$mnc"
    }.also { TreeLogger.debug("isWhiteListedDevice(): mcc/mnc=%s", it) }

    whitelistedOperators.forEach {
        if (it == mccMnc) {
            return true
        }
    }

    return false
}

/**
 * Looks up if the current network operator is one of the legacy operators or not.
 *
 * **NOTE:** This fetches the operator of the default subscription, in case device has multiple SIM cards.
 *
 * @return `true` for a legacy operator. `false` otherwise.
 */
@Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class, UnrecoverableAuthException::class, ClientException::class)
fun isLegacySprintDevice(context: Context, oAuthToken: OAuthToken?): Boolean {

    val telMgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
    val networkOperator = telMgr?.networkOperator

    sprintOperators.forEach {
        if (it == networkOperator) {
            return true
        }
    }

    return false
}

/**
 * Returns `true` if the device should have WFC on by default.
 *
 * @return `true` if WFC should be on by default. `false` otherwise.
 */
fun doesDeviceNeedNoTouchWifiCalling(context: Context?): Boolean {

    if (context == null) {
        return false
    }

    // Each entry must have the form "make|model". An entry without a '|' makes tokens[1] throw
    // ArrayIndexOutOfBoundsException.
    val whiteList = context.resources.getStringArray(R.array.wfc_no_touch_models)

    TreeLogger.debug("Looking for make=%s, model=%s", Build.MANUFACTURER, Build.MODEL)
    for (model in whiteList) {
        val tokens = model.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        TreeLogger.debug("Make=%s, model=%s", tokens[0], tokens[1])
        // Both manufacturer and model must match, ignoring case.
        if (Build.MANUFACTURER.equals(tokens[0], true) && Build.MODEL.equals(tokens[1], true)) {
            TreeLogger.debug("found a match")
            return true
        }
    }
    return false
}

/**
 * Returns `true` if the device supports Calling Plus.
 *
 * @return `true` if device supports Calling Plus. `false` otherwise.
 */
fun doesDeviceSupportCallingPlus(context: Context?): Boolean {

    if (context == null) {
        return false
    }

    // Uses the same "make|model" entry format and matching as doesDeviceNeedNoTouchWifiCalling.
    val whiteList = context.resources.getStringArray(R.array.sprint_smf_cp_models)

    TreeLogger.debug("Looking for make=%s, model=%s", Build.MANUFACTURER, Build.MODEL)
    for (model in whiteList) {
        val tokens = model.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        TreeLogger.debug("Make=%s, model=%s", tokens[0], tokens[1])
        if (Build.MANUFACTURER.equals(tokens[0], true) && Build.MODEL.equals(tokens[1], true)) {
            return true
        }
    }
    return false
}

/**
 * Determines if device is using IMEI or various pattern or not.
 * **NOTE:** Relies on [TelephonyManager.getDeviceId] being 15 digit number.
 *
 * @param deviceId the digits as obtained from [TelephonyManager.getDeviceId]
 * @return `true` if GSM compatible device/network, `false` otherwise.
 */
// TelephonyManager.getDeviceId returns a 15 digit value.
fun isImei(deviceId: String): Boolean {
    // Only ASCII-style digits count, and the length must be exactly 15. An empty string fails the
    // length test.
    return !deviceId.contains("[^\\d]".toRegex()) && deviceId.length == 15
}

/**
 * Determines if device is using MEID pattern or not.
 *
 * @param deviceId the digits as obtained from [TelephonyManager.getDeviceId]
 * @return `true` if CDMA compatible device/network, `false` otherwise.
 */
fun isMeid(deviceId: String): Boolean {
    // Hex digits in either case are allowed, and the length must be exactly 14.
    return !deviceId.contains("[^a-fA-F\\d]".toRegex()) && deviceId.length == 14
}

/**
 * Returns `true` if the gid1 matches any of the known mvno gid1 prefixes.
 *
 * @return `true` if legacy mvno. `false` otherwise.
 */
@Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class, UnrecoverableAuthException::class, ClientException::class)
fun isMvnoDevice(context: Context, oAuthToken: OAuthToken?): Boolean {
    val appContext = context.applicationContext

    val telecomMgr = TelecomManager.get(appContext)
    val gid1 = telecomMgr.getGid1(oAuthToken)?.toUpperCase(Locale.ROOT)
    TreeLogger.debug("isMvnoDevice(): gid1=%s", gid1)

    // A missing or empty GID1 never counts as MVNO.
    if (gid1 == null || gid1.isEmpty()) {
        return false
    }

    try {
        mvnoGid1Prefixes.forEach {
            if (gid1.startsWith(it, true)) {
                return true
            }
        }
    } catch (e: IndexOutOfBoundsException) {
        // ignore
    }
    return false
}

/**
 * Returns `true` if it is a branded device.
 *
 * @return `true` if device is branded with legacy gid1 from a vendor. `false` otherwise.
 */
@Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class, UnrecoverableAuthException::class, ClientException::class)
fun isLegacySprintBranded(context: Context, oAuthToken: OAuthToken?): Boolean {
    val appContext = context.applicationContext

    val telecomMgr = TelecomManager.get(appContext)
    val gid1 = telecomMgr.getGid1(oAuthToken)?.toUpperCase(Locale.ROOT)

    // Without a GID1, the device is never reported as branded.
    if (gid1 == null) {
        return false
    }
    if (gid1.startsWith("000001", true)) {
        return true
    }
    return false
}

/**
 * Normalizes an MDN to a 10 digit US number.
 * @return the digits of the MDN, or an empty string if the MDN is not valid.
 */
fun parseMdn(mdn: String?): String {

    TreeLogger.debug("parseMdn(): MDN unformatted: %s", mdn)
    if (mdn.isNullOrEmpty()) {
        return ""
    }

    // Only parentheses, '-', '+', whitespace and digits are allowed. Any other character rejects
    // the whole MDN rather than being stripped.
    if (mdn.contains("[^()\\-+\\s\\d]".toRegex())) {
        TreeLogger.debug("parseMdn(): MDN has incorrect characters")
        return ""
    }

    var digitsOnly = mdn.replace("[^\\d]".toRegex(), "")
    if (digitsOnly.isEmpty()) {
        TreeLogger.debug("parseMdn(): MDN had no chars left after removing all non-digits")
        return ""
    }

    if (digitsOnly.length < 10 || digitsOnly.length > 11) {
        TreeLogger.debug("parseMdn(): MDN had incorrect length: %s", digitsOnly.length)
        return ""
    }

    when {
        // An 11-digit number must start with the country code 1, which is then removed to give 10
        // digits.
        digitsOnly.length == 11 -> {
            if (digitsOnly[0] != '1') {
                TreeLogger.debug("parseMdn(): MDN was not a US number")
                return ""
            }
            digitsOnly = digitsOnly.substring(1)
        }
    }

    // This check runs after the country code is removed, so "1000…" is also rejected.
    if (digitsOnly.startsWith("000")) {
        TreeLogger.debug("parseMdn(): MDN was a default phone number")
        return ""
    }

    TreeLogger.debug("parseMdn(): MDN formatted: %s", digitsOnly)
    return digitsOnly
}
