package com.evdaro.ms.smf

import android.app.Activity
import android.content.Context
import com.evdaro.ms.smf.oauth.OAuthToken

@Suppress("unused")
interface ServicesHelper {
    @Suppress("unused")
    companion object {
        /**
         * Intent extra key carrying one of the STATUS_VOWIFI_* codes.
         */
        const val EXTRA_VOWIFI_STATUS = "smf_vowifi_status"

        /**
         * Indicates that status is not available at this time.
         */
        const val STATUS_VOWIFI_UNKNOWN = -3

        /**
         * Indicates that client is forbidden.
         */
        const val STATUS_VOWIFI_CLIENT_FORBIDDEN = -2

        /**
         * Indicates that the token is invalid for the requested operation.
         */
        const val STATUS_VOWIFI_TOKEN_INVALID = -1

        /**
         * Indicates that Wi-Fi calling is enabled.
         */
        const val STATUS_VOWIFI_ENABLED = 0

        /**
         * Indicates that Wi-Fi calling needs attention.
         */
        const val STATUS_VOWIFI_NEEDS_ATTENTION = 1

        /**
         * Indicates that the network is recognized as incompatible with
         * Wi-Fi calling.
         */
        const val STATUS_VOWIFI_INCOMPATIBLE = 2

        /**
         * Intent extra key carrying the subscription ID chosen in the selection activity.
         */
        const val EXTRA_SELECTED_SUBSCRIPTION_ID = "smf_selected_subscription_id"

        /**
         * Result codes for the manage activity start at 100, away from the platform's own result
         * codes -1, 0 and 1.
         */
        const val ACTIVITY_MANAGE_SUCCESS = 100

        const val ACTIVITY_MANAGE_CANCELED = 101

        const val ACTIVITY_MANAGE_INTERNAL_ERROR = 102

        const val ACTIVITY_MANAGE_TOKEN_INVALID = 103

        const val ACTIVITY_MANAGE_NO_PERMISSION = 104

        /**
         * Retrieve an instance of [ServicesHelper].
         */
        fun get(context: Context): ServicesHelper {
            // Passing null means no subscription ID is attached to entitlement lookups or to the
            // manage intent.
            return ServicesHelperImpl.get(context, null)
        }

        /**
         * Retrieve an instance of [ServicesHelper] with a subscription ID.
         *
         * @param subscriptionId the subscription ID
         */
        fun get(context: Context, subscriptionId: Int?): ServicesHelper {
            return ServicesHelperImpl.get(context, subscriptionId)
        }
    }

    /**
     * Looks up the Wi-Fi calling entitlement without forcing. This call will be made synchronously.
     *
     * @param token the OAuth token
     *
     * @return a Wi-Fi calling status code
     */
    fun getWifiCallingEntitlement(token: OAuthToken?): Int {
        // The default implementation never forces the lookup; callers that must bypass cached
        // state use the two-argument overload.
        return getWifiCallingEntitlement(token, false)
    }

    /**
     * Looks up the Wi-Fi calling entitlement. This call will be made synchronously.
     *
     * @param token the OAuth token
     * @param force whether to force the lookup
     *
     * @return a Wi-Fi calling status code
     */
    fun getWifiCallingEntitlement(token: OAuthToken?, force: Boolean): Int

    /**
     * Allows access to the Calling+ (calling plus) Quick Start Guide.
     *
     * @param launchPoint the launching point of view
     * @param requestCode the return request code
     *
     * @return true if the Quick Start was launched; otherwise, false
     */
    fun requestCallingPlusQuickStart(launchPoint: Activity, requestCode: Int): Boolean

    /**
     * Allows access to the Calling+ (calling plus) Help section.
     *
     * @param launchPoint the launching point of view
     * @param requestCode the return request code
     *
     * @return true if the Help section was launched; otherwise, false
     */
    fun requestCallingPlusHelp(launchPoint: Activity, requestCode: Int): Boolean

    /**
     * Allows access to the WiFi Calling management area.
     *
     * @param token a valid token or null
     * @param launchPoint the activity launching the request
     * @param requestCode the requestCode for later use in onActivityResult()
     *
     * @return true if the Wi-Fi Calling manage activity was launched; otherwise, false
     */
    fun requestManageWifiCalling(token: OAuthToken?, launchPoint: Activity, requestCode: Int): Boolean

    /**
     * Allows access to the VoLTE Help section.
     *
     * @param launchPoint the activity launching the request
     * @param requestCode the requestCode for later use in onActivityResult()
     *
     * @return true if the VoLTE help activity was launched; otherwise, false
     */
    fun requestVolteHelp(launchPoint: Activity, requestCode: Int): Boolean

    /**
     * Allows choosing a valid subscription ID on the device.
     *
     * @param launchPoint the activity launching the request
     * @param requestCode the requestCode for later use in onActivityResult()
     *
     * @return true if the subscription selection activity was launched; otherwise, false
     */
    fun selectSubscriptionId(launchPoint: Activity, requestCode: Int): Boolean {
        // A null message means the selection screen receives no message extra.
        return selectSubscriptionId(launchPoint, requestCode, null)
    }

    /**
     * Allows choosing a valid subscription ID on the device.
     *
     * @param launchPoint the activity launching the request
     * @param requestCode the requestCode for later use in onActivityResult()
     * @param message the message to display to the user
     *
     * @return true if the subscription selection activity was launched; otherwise, false
     */
    fun selectSubscriptionId(launchPoint: Activity, requestCode: Int, message: String?): Boolean
}
