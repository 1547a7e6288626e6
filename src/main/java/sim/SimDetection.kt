/*
 * Reads SIM and carrier details from TelephonyManager and SubscriptionManager, and decides whether
 * the device is on a home carrier. isOnHomeNetwork first checks the carrier names of active
 * subscriptions when READ_PHONE_STATE is granted. If the permission is missing, no subscription is
 * active, or the lookup throws, it falls back to the SIM operator and network operator names. All
 * name checks go through isHomeCarrier against the fixed carrierNames list.
 */
package sim

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import app.logging.AppLog
import app.telephony.TelephonyHelper

private const val TAG = "<SimDetection> "

fun getNetworkOperatorName(context: Context): String {
    val tm = TelephonyHelper.getTelephonyManager(context)
    return tm.networkOperatorName
}

fun getSimOperatorName(context: Context): String {
    val tm = TelephonyHelper.getTelephonyManager(context)
    return tm.simOperatorName
}

/**
 * Returns an empty list when no subscription is active or when any exception is thrown, for
 * example a missing permission. Such an exception is logged and not rethrown.
 */
@Suppress("DEPRECATION")
fun getActiveCarrierNames(context: Context): List<String> {
    val names = mutableListOf<String>()
    try {
        val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        if (subscriptionManager.activeSubscriptionInfoCount > 0) {
            subscriptionManager.activeSubscriptionInfoList?.forEach { subInfo ->
                names.add(subInfo.carrierName.toString())
            }
        }
    }
    catch (ex: Exception) {
        AppLog.logException(ex)
    }
    return names
}

/**
 * A state code not listed below maps to an empty string.
 */
fun getSimStateString(context: Context): String {

    return when (TelephonyHelper.getTelephonyManager(context).simState) {
        TelephonyManager.SIM_STATE_ABSENT -> "SIM_STATE_ABSENT"
        TelephonyManager.SIM_STATE_CARD_IO_ERROR -> "SIM_STATE_CARD_IO_ERROR"
        TelephonyManager.SIM_STATE_CARD_RESTRICTED -> "SIM_STATE_CARD_RESTRICTED"
        TelephonyManager.SIM_STATE_NETWORK_LOCKED -> "SIM_STATE_NETWORK_LOCKED"
        TelephonyManager.SIM_STATE_NOT_READY -> "SIM_STATE_NOT_READY"
        TelephonyManager.SIM_STATE_PERM_DISABLED -> "SIM_STATE_PERM_DISABLED"
        TelephonyManager.SIM_STATE_PIN_REQUIRED -> "SIM_STATE_PIN_REQUIRED"
        TelephonyManager.SIM_STATE_PUK_REQUIRED -> "SIM_STATE_PUK_REQUIRED"
        TelephonyManager.SIM_STATE_READY -> "SIM_STATE_READY"
        TelephonyManager.SIM_STATE_UNKNOWN -> "SIM_STATE_UNKNOWN"
        else -> ""
    }
}

/**
 * Carrier names that [isOnHomeNetwork] treats as the home network (compared ignoring case).
 */

@Suppress("DEPRECATION")
val carrierNames = listOf(
    "T-Mobile",
    "T-Mobile - US",
    "Best Cellular",
    "Boom Mobile",
    "Boost Mobile",
    "Consumer Cellular",
    "ECO Mobile",
    "Google Fi",
    "GoSmart Mobile",
    "KidsConnect",
    "Lycamobile",
    "Mango",
    "Metro by T-Mobile",
    "Mint Mobile",
    "Net10 Wireless",
    "Red Pocket Mobile",
    "Republic Wireless",
    "Simple Mobile",
    "SpeedTalk Mobile",
    "Straight Talk",
    "TelCel",
    "Teltik",
    "Tempo",
    "Ting",
    "TracFone",
    "Ultra Mobile",
    "US Mobile",
    "Walmart Family Mobile"
)

/**
 * Determines if the phone is on one of [carrierNames]:
 * 1. Via SubscriptionManager's active subscriptions carrier names. Requires READ_PHONE_STATE permission.
 * 2. Otherwise via SimOperator and NetworkOperator names.
 */
fun isOnHomeNetwork(context: Context): Boolean {
    // We need to determine based on CarrierName
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
        try {
            val allSimCarrierNames = StringBuilder()
            val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            if (subscriptionManager.activeSubscriptionInfoCount > 0) {
                // Returns true on the first subscription that matches. Names that don't match are
                // joined with commas for the log, so subscriptions named A and B log as A,B.
                subscriptionManager.activeSubscriptionInfoList?.forEach { subInfo ->
                    if (isHomeCarrier(subInfo.carrierName.toString())) {
                        AppLog.d(String.format("%s active sim subscription is on ACME network with carrier: %s", TAG, subInfo.carrierName.toString()))
                        // Don't need to lookup the simOperator and networkOperator strings below
                        return true
                    } else {
                        if (allSimCarrierNames.isNotEmpty()) allSimCarrierNames.append(",")
                        allSimCarrierNames.append(subInfo.carrierName.toString())
                    }
                }
                AppLog.d(String.format("%s active sim subscription is on NON-ACME network with carrier(s): %s", TAG, allSimCarrierNames))
                // Once any subscription is active, the answer comes only from the subscription
                // names, and the operator names are never consulted.
                return false
            }
        }
        catch (ex: Exception) {
            // An exception is logged and control falls through to the operator-name check below.
            AppLog.logException(ex)
        }
    }

    // Reached when the permission hasn't been granted, there is no active subscription
    // or the subscription lookup failed.
    AppLog.d(String.format("%s simOperator: %s, networkOperator: %s", TAG, getSimOperatorName(context), getNetworkOperatorName(context)))
    // A match on either the SIM operator name or the network operator name is enough.
    return isHomeCarrier(getSimOperatorName(context)) ||
            isHomeCarrier(getNetworkOperatorName(context))
}

/**
 * The whole name must equal a list entry, ignoring case only, so a name with a suffix or a
 * trailing space does not match.
 */
fun isHomeCarrier(carrier: String): Boolean {
    carrierNames.forEach {
        if (carrier.equals(it, ignoreCase = true))
            return true
    }
    return false
}
