/*
 * Implements ServicesHelper by sending entitlement lookups to a DegHelper together with the
 * subscription ID fixed at construction, and by opening framework screens through explicit
 * intents. Each launcher builds an intent for its action and targets the framework client package.
 * When that lookup yields null or an empty name, it targets the calling activity's own package
 * instead, then starts the intent for a result. A missing target activity is logged and returned
 * as false instead of thrown, so callers get true only when startActivityForResult returned
 * normally.
 */
package com.evdaro.ms.smf

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import com.evdaro.ms.smf.internal.util.PackageUtils
import com.evdaro.ms.smf.oauth.OAuthToken
import timber.log.Timber

@Suppress("EXPERIMENTAL_API_USAGE", "unused")
class ServicesHelperImpl(c: Context, val subscriptionId: Int?) : BaseHelper(c.applicationContext), ServicesHelper {
    companion object {
        private const val ACTION_MANAGE_WIFI_CALLING = "com.evdaro.ms.smf.action.MANAGE_WIFI_CALLING"
        private const val ACTION_LAUNCH_CALLING_PLUS_QUICK_START = "com.evdaro.ms.smf.action.LAUNCH_CALLING_PLUS_QUICK_START"
        private const val ACTION_LAUNCH_CALLING_PLUS_HELP = "com.evdaro.ms.smf.action.LAUNCH_CALLING_PLUS_HELP"
        private const val ACTION_LAUNCH_VOLTE_HELP = "com.evdaro.ms.smf.action.LAUNCH_VOLTE_HELP"
        private const val ACTION_SUBSCRIPTION_SELECTION = "com.evdaro.ms.smf.services.action.SUBSCRIPTION_SELECTION"

        @Volatile internal var sInstance: ServicesHelperImpl? = null

        /**
         * When sInstance is already set it is returned and the subscriptionId argument is ignored,
         * so the ID only takes effect on a call that constructs a new instance.
         */
        fun get(context: Context, subscriptionId: Int?): ServicesHelperImpl {
            return sInstance ?: synchronized(this) {
                sInstance ?: ServicesHelperImpl(context, subscriptionId)
            }
        }
    }

    /**
     * Built from the application context, like the base class, so it holds no reference to a
     * short-lived activity context.
     */
    private val degHelper: DegHelper = DegHelper.get(c.applicationContext)

    override fun getWifiCallingEntitlement(token: OAuthToken?): Int {
        return getWifiCallingEntitlement(token, false)
    }

    /**
     * The token, force flag and this instance's subscriptionId go to degHelper unchanged, and its
     * status code is returned as is.
     */
    override fun getWifiCallingEntitlement(token: OAuthToken?, force: Boolean): Int {
        return degHelper.getWifiCallingEntitlement(token, force, subscriptionId)
    }

    override fun requestCallingPlusQuickStart(launchPoint: Activity, requestCode: Int): Boolean {
        val intent = Intent(ACTION_LAUNCH_CALLING_PLUS_QUICK_START)

        val frameworkPackageName = PackageUtils.getFrameworkClientPackage(mConnector.context)

        // With the fallback, the intent resolves only if the launching app itself declares an
        // activity for this action.
        if (null == frameworkPackageName || 0 == frameworkPackageName.length) {
            intent.setPackage(launchPoint.packageName)
        } else {
            intent.setPackage(frameworkPackageName)
        }

        try {
            launchPoint.startActivityForResult(intent, requestCode)

            return true
        } catch (e: ActivityNotFoundException) {
            Timber.d(e, "No activity to launch")
        }

        return false
    }

    override fun requestCallingPlusHelp(launchPoint: Activity, requestCode: Int): Boolean {
        val intent = Intent(ACTION_LAUNCH_CALLING_PLUS_HELP)

        val frameworkPackageName = PackageUtils.getFrameworkClientPackage(mConnector.context)

        if (null == frameworkPackageName || 0 == frameworkPackageName.length) {
            intent.setPackage(launchPoint.packageName)
        } else {
            intent.setPackage(frameworkPackageName)
        }

        try {
            launchPoint.startActivityForResult(intent, requestCode)

            return true
        } catch (e: ActivityNotFoundException) {
            Timber.d(e, "No activity to launch")
        }

        return false
    }

    override fun requestManageWifiCalling(token: OAuthToken?, launchPoint: Activity, requestCode: Int): Boolean {
        val intent = Intent(ACTION_MANAGE_WIFI_CALLING)

        val frameworkPackageName = PackageUtils.getFrameworkClientPackage(mConnector.context)

        if (null == frameworkPackageName || 0 == frameworkPackageName.length) {
            intent.setPackage(launchPoint.packageName)
        } else {
            intent.setPackage(frameworkPackageName)
        }

        // The token is passed as its JSON string under smf_oauth_token, and the subscription ID is
        // passed under smf_subscription_id. Each extra is left out when its value is null, so the
        // receiving activity must handle its absence.
        token?.run {
            intent.putExtra("smf_oauth_token", toJsonString())
        }

        subscriptionId?.run {
            intent.putExtra("smf_subscription_id", this)
        }

        try {
            launchPoint.startActivityForResult(intent, requestCode)

            return true
        } catch (e: ActivityNotFoundException) {
            Timber.d(e, "No activity to launch")
        }

        return false
    }

    override fun requestVolteHelp(launchPoint: Activity, requestCode: Int): Boolean {
        val intent = Intent(ACTION_LAUNCH_VOLTE_HELP)

        val frameworkPackageName = PackageUtils.getFrameworkClientPackage(mConnector.context)

        if (null == frameworkPackageName || 0 == frameworkPackageName.length) {
            intent.setPackage(launchPoint.packageName)
        } else {
            intent.setPackage(frameworkPackageName)
        }

        try {
            launchPoint.startActivityForResult(intent, requestCode)

            return true
        } catch (e: ActivityNotFoundException) {
            Timber.d(e, "No activity to launch")
        }

        return false
    }

    override fun selectSubscriptionId(launchPoint: Activity, requestCode: Int): Boolean {
        return selectSubscriptionId(launchPoint, requestCode, null)
    }

    override fun selectSubscriptionId(launchPoint: Activity, requestCode: Int, message: String?): Boolean {
        val intent = Intent(ACTION_SUBSCRIPTION_SELECTION)

        // Unlike the other launchers, this one looks up the package through the activity's
        // application context rather than the helper's connector.
        val frameworkPackageName = PackageUtils.getFrameworkClientPackage(launchPoint.applicationContext)

        if (null == frameworkPackageName || 0 == frameworkPackageName.length) {
            intent.setPackage(launchPoint.packageName)
        } else {
            intent.setPackage(frameworkPackageName)
        }

        // A null or empty message adds no extra, so the selection screen gets a message only when
        // it has at least one character.
        message?.run {
            if (message.isNotEmpty()) {
                intent.putExtra("smf_subscription_select_message", message)
            }
        }

        try {
            launchPoint.startActivityForResult(intent, requestCode)

            return true
        } catch (e: ActivityNotFoundException) {
            Timber.d(e, "startActivationProcess(): Error: Failed to launch authorize activity")
        }

        return false
    }
}
