package com.evdaro.ms.smf

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.impl.WorkManagerImpl
import com.evdaro.ms.smf.configuration.ConfigurationWork
import com.evdaro.ms.smf.internal.util.PackageUtils
import logging.TreeLogger

/**
 * This broadcast receiver is responsible for acting on actions on the device/platform that require firing off a configuration (updating
 * the internal state of the service/client api).
 */
@Suppress("unused", "MemberVisibilityCanBePrivate")
class ConfigurationReceiver : BroadcastReceiver() {
    /**
     * Boot, replacement of this package and full removal of the framework client package all queue
     * the same configuration work; any other action is only logged.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        // If we are not given valid data to process, get out early.
        val action = intent?.action ?: return

        // Log out the basic information about what we got.
        TreeLogger.debug("Got the following intent (within %s): %s", context.packageName, action)

        // Figure out what action has been triggered.
        when (action) {
            // User booted the device.
            // User replaced/updated this specific package.
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Scheduled new immediate configuration work to fire off configuration/token related operations.
                val request = OneTimeWorkRequest.Builder(ConfigurationWork::class.java).build()
                // Unique work name with APPEND_OR_REPLACE: a broadcast that arrives while a run is
                // queued adds another run after it instead of starting a parallel one.
                WorkManagerImpl.getInstance(context).enqueueUniqueWork("smf_config_work", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
            }

            // User removed a package.
            Intent.ACTION_PACKAGE_FULLY_REMOVED -> {
                // Get the package that is being removed.
                val name = intent.getData()?.schemeSpecificPart

                // Check if package matches the current client provider.
                val clientName = PackageUtils.getFrameworkClientPackage(context)

                // Check if we are targeting the client package or not.
                if (!clientName.isNullOrEmpty() && clientName == name) {
                    // Scheduled new immediate configuration work to fire off configuration/token related operations.
                    val request = OneTimeWorkRequest.Builder(ConfigurationWork::class.java).build()
                    // Removal of any other package is ignored, and so is the case where no client
                    // package can be resolved (null or empty).
                    WorkManagerImpl.getInstance(context).enqueueUniqueWork("smf_config_work", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
                }
            }

            // Fallback used for unknown actions.
            else -> TreeLogger.debug("unknown action %s", action)
        }

        // Only mess with result code if it's part of a ordered broadcast.
        if (isOrderedBroadcast) {
            // Indicate that we processed the request.
            resultCode = Activity.RESULT_OK
        }
    }
}
