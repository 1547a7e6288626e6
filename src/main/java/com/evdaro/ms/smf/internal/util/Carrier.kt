package com.evdaro.ms.smf.internal.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

/**
 * The SIM and network identities of one subscription, read from the TelephonyManager. Values
 * that can't be read are "".
 */
class Carrier private constructor(private val context: Context, private val subscriptionId: Int?) {

    private val telephonyManager: TelephonyManager?
        get() {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return null
            return if (subscriptionId != null) tm.createForSubscriptionId(subscriptionId) else tm
        }

    private fun read(permission: String, block: (TelephonyManager) -> String?): String {
        if (!PackageUtils.checkSelfPermission(context, permission, true)) return ""
        return try {
            telephonyManager?.let(block) ?: ""
        } catch (e: Exception) {
            logException(LOG_TAG, e, "read(): not available")
            ""
        }
    }

    val gid1: String
        @SuppressLint("MissingPermission")
        get() = read(Manifest.permission.READ_PHONE_STATE) { it.groupIdLevel1 }

    val gid2: String
        get() = read(Manifest.permission.MODIFY_PHONE_STATE) { Uicc[context].readFileLogical(Uicc.AID_USIM, Uicc.EF_GID2) }

    val lteImsi: String
        @SuppressLint("MissingPermission", "HardwareIds")
        get() = read(Manifest.permission.READ_PHONE_STATE) { it.subscriberId }

    val imei: String
        @SuppressLint("MissingPermission", "HardwareIds")
        get() = read(Manifest.permission.READ_PHONE_STATE) { it.imei }

    val meid: String
        @SuppressLint("MissingPermission", "HardwareIds")
        get() = read(Manifest.permission.READ_PHONE_STATE) { it.meid }

    val cdmaMdn: String
        @SuppressLint("MissingPermission", "HardwareIds")
        get() = read(Manifest.permission.READ_PHONE_STATE) { it.line1Number }

    /**
     * The carrier named by the platform's carrier id, for example "TMOBILE".
     */
    val carrierId: String
        get() = try {
            telephonyManager?.simCarrierIdName?.toString()?.uppercase()?.replace(" ", "") ?: ""
        } catch (e: Exception) {
            ""
        }

    @SuppressLint("MissingPermission")
    fun isSubscriptionPresent(): Boolean {
        if (!PackageUtils.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE, true)) return false
        val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager? ?: return false
        return (sm.activeSubscriptionInfoCount) > 0
    }

    fun isSimOtaSupported(): Boolean = telephonyManager?.hasIccCard() == true

    fun startUiccPolling(): Boolean = Uicc[context].startPollingForPayload()

    fun getUsimChallengeResponse(challenge: String?): String? = Uicc[context].getUsimChallengeResponse(challenge)

    companion object {
        private const val LOG_TAG = "SMF_Carrier"

        @JvmStatic
        @JvmOverloads
        operator fun get(context: Context, subscriptionId: Int? = null): Carrier =
            Carrier(context.applicationContext, subscriptionId)
    }
}
