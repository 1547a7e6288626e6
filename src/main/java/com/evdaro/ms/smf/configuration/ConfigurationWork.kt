/*
 * Turns six of the SDK's activity components in this app's package on or off, as a WorkManager
 * job. doWork calls toggleComponents, which asks PackageUtils for the framework client package.
 * When a different package holds that role, setComponentsEnabled switches all six activities off.
 * Otherwise areComponentsEnabled checks whether all six are already on, and only if not does
 * setComponentsEnabled switch them on and read the states back. Both helpers build the same six
 * ComponentName values from the constants, so adding or removing an activity means editing both
 * lists.
 */
package com.evdaro.ms.smf.configuration

import logging.TreeLogger
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.evdaro.ms.smf.internal.util.PackageUtils

/**
 * Triggers the activity components of the SDK to be enabled or disabled based in
 * part upon the presence or absence of the framework client.
 *
 * @param appContext the application context
 * @param params     the params for this Worker.
 */
internal class ConfigurationWork(private val appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
    /**
     * Each class name below is paired with the running app's own package name. These class names
     * must match activities declared under that package, or the PackageManager calls refer to
     * components that do not exist.
     */
    companion object {
        const val CONFIGURATION_WORK = "smf_config_work"

        private const val VOLTE_HELP_ACTIVITY =
            "com.evdaro.ms.smf.activities.VolteHelpActivity"

        private const val CALLING_PLUS_HELP_ACTIVITY =
            "com.evdaro.ms.smf.activities.CallingPlusHelpActivity"

        private const val CALLING_PLUS_QUICK_START_ACTIVITY =
            "com.evdaro.ms.smf.activities.CallingPlusQuickStartActivity"

        private const val VOWIFI_ENABLEMENT_ACTIVITY =
            "com.evdaro.ms.smf.activities.VowifiEnablement"

        private const val OAUTH_AUTHORIZE_ACTIVITY =
            "com.evdaro.ms.smf.activities.OAuthAuthorize"

        private const val PERMISSIONS_ACTIVITY =
            "com.evdaro.ms.smf.activities.PermissionsActivity"
    }

    /**
     * Answers whether every one of the six activities is currently switched on. toggleComponents
     * uses it to skip rewriting states that are already correct.
     */
    private fun areComponentsEnabled(context: Context): Boolean {
        val packageManager = context.packageManager

        val volteHelpComponentName =
            ComponentName(context.packageName, VOLTE_HELP_ACTIVITY)

        val callingPlusHelpComponentName =
            ComponentName(context.packageName, CALLING_PLUS_HELP_ACTIVITY)
        val callingPlusQuickStartComponentName =
            ComponentName(context.packageName, CALLING_PLUS_QUICK_START_ACTIVITY)
        val vowifiEnablementComponentName =
            ComponentName(context.packageName, VOWIFI_ENABLEMENT_ACTIVITY)
        val oAuthAuthorizeComponentName =
            ComponentName(context.packageName, OAUTH_AUTHORIZE_ACTIVITY)
        val permissionsComponentName =
            ComponentName(context.packageName, PERMISSIONS_ACTIVITY)

        // getComponentEnabledSetting reports the explicitly stored state. A component never
        // changed at runtime reports COMPONENT_ENABLED_STATE_DEFAULT, not ENABLED.
        val volteHelpSetting = packageManager.getComponentEnabledSetting(volteHelpComponentName)
        val callingPlusHelpSetting = packageManager.getComponentEnabledSetting(callingPlusHelpComponentName)
        val callingPlusQuickStartSetting = packageManager.getComponentEnabledSetting(callingPlusQuickStartComponentName)
        val vowifiEnablementSetting = packageManager.getComponentEnabledSetting(vowifiEnablementComponentName)
        val oAuthAuthorizeSetting = packageManager.getComponentEnabledSetting(oAuthAuthorizeComponentName)
        val permissionsActivitySetting = packageManager.getComponentEnabledSetting(permissionsComponentName)

        // True only when all six report ENABLED exactly. A single DEFAULT or DISABLED makes it
        // false, so the first run always goes on to set them.
        return (
                (callingPlusHelpSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                        && (callingPlusQuickStartSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                        && (vowifiEnablementSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                        && (oAuthAuthorizeSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                        && (permissionsActivitySetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                        && (volteHelpSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                )
    }

    private
    /**
     * Writes the same state to all six components, then reads each one back. Returns true only if
     * every read-back equals the requested state, for example true when enable is true and all six
     * now report ENABLED.
     */
    fun setComponentsEnabled(context: Context, enable: Boolean): Boolean {
        val packageManager = context.packageManager

        val volteHelpComponentName =
            ComponentName(context.packageName, VOLTE_HELP_ACTIVITY)

        val callingPlusHelpComponentName =
            ComponentName(context.packageName, CALLING_PLUS_HELP_ACTIVITY)
        val callingPlusQuickStartComponentName =
            ComponentName(context.packageName, CALLING_PLUS_QUICK_START_ACTIVITY)
        val vowifiEnablementComponentName =
            ComponentName(context.packageName, VOWIFI_ENABLEMENT_ACTIVITY)
        val oAuthAuthorizeComponentName =
            ComponentName(context.packageName, OAUTH_AUTHORIZE_ACTIVITY)
        val permissionsComponentName =
            ComponentName(context.packageName, PERMISSIONS_ACTIVITY)

        // The enable flag maps to one of two explicit states. DEFAULT is never written, so the
        // components stay independent of their manifest defaults afterwards.
        val desiredState =
            if (enable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED

        // DONT_KILL_APP asks the system not to stop this app's process when a component's state
        // changes, since the change is made from the app's own running worker.
        packageManager.setComponentEnabledSetting(volteHelpComponentName, desiredState, PackageManager.DONT_KILL_APP)

        packageManager.setComponentEnabledSetting(callingPlusHelpComponentName, desiredState, PackageManager.DONT_KILL_APP)
        packageManager.setComponentEnabledSetting(callingPlusQuickStartComponentName, desiredState, PackageManager.DONT_KILL_APP)
        packageManager.setComponentEnabledSetting(vowifiEnablementComponentName, desiredState, PackageManager.DONT_KILL_APP)
        packageManager.setComponentEnabledSetting(oAuthAuthorizeComponentName, desiredState, PackageManager.DONT_KILL_APP)
        packageManager.setComponentEnabledSetting(permissionsComponentName, desiredState, PackageManager.DONT_KILL_APP)

        // The states are read back after all six writes. This lets the result confirm what
        // PackageManager actually stored rather than assume the writes took effect.
        val volteHelpSetting = packageManager.getComponentEnabledSetting(volteHelpComponentName)

        val callingPlusHelpSetting = packageManager.getComponentEnabledSetting(callingPlusHelpComponentName)
        val callingPlusQuickStartSetting = packageManager.getComponentEnabledSetting(callingPlusQuickStartComponentName)
        val vowifiEnablementSetting = packageManager.getComponentEnabledSetting(vowifiEnablementComponentName)
        val oAuthAuthorizeSetting = packageManager.getComponentEnabledSetting(oAuthAuthorizeComponentName)
        val permissionsActivitySetting = packageManager.getComponentEnabledSetting(permissionsComponentName)

        // Any mismatch makes the whole call false. The result does not say which component failed.
        return (
                (callingPlusHelpSetting == desiredState)
                        && (callingPlusQuickStartSetting == desiredState)
                        && (vowifiEnablementSetting == desiredState)
                        && (oAuthAuthorizeSetting == desiredState)
                        && (permissionsActivitySetting == desiredState)
                        && (volteHelpSetting == desiredState)
                )
    }

    /**
     * Chooses between disabling and enabling by comparing the framework client package with this
     * app's package.
     */
    private fun toggleComponents(context: Context) {
        TreeLogger.debug("Attempting to toggle components (within %s)", context.packageName)

        val clientPackageName = PackageUtils.getFrameworkClientPackage(context)
        // A null or empty client package, or one equal to our own package, falls to the else
        // branch. For example, when the client is "com.other.app" and we are "com.my.app", the
        // components are disabled.
        if (!clientPackageName.isNullOrEmpty() && clientPackageName != context.packageName) {
            setComponentsEnabled(context, false)
            TreeLogger.debug("Framework client exists (within %s)", context.packageName)
        } else {
            TreeLogger.debug(
                "Framework client does not exist, or if it does, we are the client (within %s",
                context.packageName
            )

            // Enabling happens only when at least one component is not already ENABLED. A failure
            // is logged at info level and nothing else happens.
            if (!areComponentsEnabled(context)) {
                if (!setComponentsEnabled(context, true)) {
                    TreeLogger.info("Failed to initialize the activity components (within %s)", context.packageName)
                }
            }
        }
    }

    /**
     * Always reports success, even when enabling fails, so WorkManager does not retry this work
     * because of a failed toggle.
     */
    override fun doWork(): Result {
        toggleComponents(appContext)
        return Result.success()
    }
}
