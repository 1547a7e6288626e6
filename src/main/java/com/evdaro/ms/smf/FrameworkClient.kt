package com.evdaro.ms.smf

import com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.StringRes
import com.evdaro.ms.smf.exceptions.ClientException
import com.evdaro.ms.smf.internal.util.PackageUtils

/**
 * Framework client wrapper to handle all app specific data and prompts.
 */
object FrameworkClient {
    /**
     * This field contains the notification ID for all notifications.
     */
    private const val NOTIFICATION_ID = 54685

    /**
     * This field contains the channel ID for all notification channels (Android Oreo and newer).
     */
    private const val CHANNEL_ID = "com.evdaro.ms.smf"

    /**
     * This field the human understandable name for the channel (Android Oreo and newer).
     */
    private const val CHANNEL_NAME = "Mobile Framework"

    /**
     * Field containing return code for success.
     */
    const val SUCCESS = 0

    /**
     * Field containing return code for missing client app.
     */
    const val CLIENT_MISSING = 1

    /**
     * Field containing name of the smf services providing the client application for all devices.
     */
    const val SPRINT_MOBILE_FRAMEWORK_PACKAGE = "com.evdaro.ms.smf.services"

    /**
     * Field containing name of the smf services providing the client application for T-Mobile devices.
     */
    const val TMOBILE_MOBILE_FRAMEWORK_PACKAGE = "com.valsaro.ms.smf.carrierhub"

    /**
     * Field containing return code for disabled client app.
     */
    const val CLIENT_DISABLED = 2

    /**
     * Helper method to get the appropiate string resource ID for the message to use based on the given error code.
     *
     * @param errorCode Error code to determine which string resource ID to grab.
     * @return String resource ID for the message to display to the user based on the error code.
     */
    @StringRes
    private fun getMessageResId(errorCode: Int): Int {
        // Any code other than CLIENT_MISSING or CLIENT_DISABLED, SUCCESS included, falls back to
        // the generic error text.
        return if (errorCode == CLIENT_MISSING) {
            R.string.sprint_hub_required_message
        } else if (errorCode == CLIENT_DISABLED) {
            R.string.sprint_hub_disabled_message
        } else {
            R.string.sprint_hub_error_message
        }
    }

    /**
     * Helper method to get the appropiate string resource ID for the title to use based on the given error code.
     *
     * @param errorCode Error code to determine which string resource ID to grab.
     * @return String resource ID for the title to display to the user based on the error code.
     */
    @StringRes
    private fun getTitleResId(errorCode: Int): Int {
        return if (errorCode == CLIENT_MISSING) {
            R.string.sprint_hub_required_title
        } else if (errorCode == CLIENT_DISABLED) {
            R.string.sprint_hub_disabled_title
        } else {
            R.string.sprint_hub_error_title
        }
    }

    /**
     * Returns a Dialog instance to display to the user about the current errorCode that the Hub has received.
     * If passed SUCCESS as the errorCode, a null Dialog will be returned.
     *
     * @param activity The parent activity for the dialog to use (i.e. the activity used to start the dialog).
     * @param errorCode The error code returned from Hub calls.
     * @param requestCode The parent activity's request code the dialog should use to fire off activity intents.
     * @param packageName Package containing the client framework app.
     * @return A Dialog instance with the appropriate error message or null if no error dialog needs to be shown to the user.
     */
    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int, packageName: String = SPRINT_MOBILE_FRAMEWORK_PACKAGE, dialogCancelListener: DialogInterface.OnCancelListener? = null): Dialog? {
        // Don't crash, just return null so it doesn't display.
        if (errorCode == SUCCESS) {
            // SUCCESS gives null, so callers must check for null before showing the dialog.
            return null
        }

        // Create the dialog using a standard builder.
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(getTitleResId(errorCode))
        builder.setMessage(getMessageResId(errorCode))
        builder.setIcon(android.R.drawable.stat_sys_warning)

        // Attach a launch intent for the appropriate policy for the given error.
        builder.setPositiveButton(android.R.string.ok, createClickListener(activity, errorCode, requestCode, packageName))

        // Attach the given on cancel callback listener, if one was provided.
        if (dialogCancelListener != null) {
            builder.setOnCancelListener(dialogCancelListener)
        }

        // Create the dialog and return it.
        return builder.create()
    }

    /**
     * Returns a value indicating whether the client provider is present and enabled or missing and thus not available.
     *
     * @param context Context to use.
     * @return A value indicating whether the client missing error or enabled error is available.
     */
    fun isClientAvailable(context: Context): Int {
        // Check if the client package is there or not...
        val enabledPackage = PackageUtils.getFrameworkClientPackage(context)
        // First asks for the enabled client package; when that is null or empty, a second lookup
        // with the flag set tells a disabled install apart from a missing one.
        if (enabledPackage.isNullOrEmpty()) {
            // Next up, look for disabled state...
            val anyPackage = PackageUtils.getFrameworkClientPackage(context, true)
            if (anyPackage.isNullOrEmpty()) {
                return CLIENT_MISSING
            }

            // Available but disabled.
            return CLIENT_DISABLED
        }

        return SUCCESS
    }

    /**
     * Helper method to display the Android OS's level application info for the given application.
     *
     * @param context Context used to start the activity.
     */
    @Throws(ClientException::class)
    fun showClientAppInfo(context: Context) {
        // Get the package we should open up (if installed).
        val installedClientPackage = PackageUtils.getFrameworkClientPackage(context, true)
        // Only null counts as missing here; the lookup passes true, so a disabled client still
        // gets its app info screen opened.
        if (installedClientPackage == null) {
            throw ClientException(ErrorResponse().addError(1, "client_error"))
        }

        // Open up the Android OS's Application details activity and point it towards the framework client package.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // NEW_TASK lets this start from a non-activity context such as a service or receiver.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setData(Uri.fromParts("package", installedClientPackage, null))
        context.startActivity(intent)
    }

    /**
     * Helper method to show an error notification - useful if you want to notify the user outside of an activity (e.g. service, broadcast receiver, etc.).
     *
     * @param context Context to use when launching fault resolution logic.
     * @param errorCode Error to notify the user with.
     * @param packageName Package containing the client framework app.
     */
    fun showErrorNotification(context: Context, errorCode: Int, packageName: String = SPRINT_MOBILE_FRAMEWORK_PACKAGE) {
        // We can't show anything to the user without a valid error code.
        if (errorCode == SUCCESS) {
            // SUCCESS posts nothing.
            return
        }

        // Get the Notification Manager Service.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return

        // Create and start the stack builder for intent chains.
        val stackBuilder = TaskStackBuilder.create(context)

        // Attach the specfic intent for the given error code.
        stackBuilder.addNextIntentWithParentStack(createErrorIntent(errorCode, packageName))

        // Generate the pending intent with everything setup.
        val pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)

        // Create the notification based on the SDK's version.
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Signal to the manager to create a channel if one doesn't exist.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                // Create the channel and assign it a name importance level.
                val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
                // Channel importance cannot be changed by the app once the channel exists, so the
                // check only creates it on the first call.
                notificationManager.createNotificationChannel(channel)
            }

            // Create and return the notification.
            Notification.Builder(context, CHANNEL_ID)
        } else {
            // Before Oreo there are no channels, so priority is set on the notification itself
            // instead.
            Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH)
        }

        // Get the title and message to use.
        val title = context.getString(getTitleResId(errorCode))
        val message = context.getString(getMessageResId(errorCode))

        // Every error reuses NOTIFICATION_ID, so a new error notification replaces the earlier one
        // rather than stacking.
        notification.setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // Post the notification.
        notificationManager.notify(NOTIFICATION_ID, notification.build())
    }

    /**
     * Helper method for creating the notification's intent for errors.
     *
     * @param errorCode Error code used to indicate which intent should be created.
     * @param frameworkClientPackage Package containing the client framework app.
     * @return Intent that launches a user interface to fix the error code (e.g. play store for missing, app info for disabled, etc.).
     */
    private fun createErrorIntent(errorCode: Int, frameworkClientPackage: String): Intent {
        return if (errorCode == CLIENT_MISSING) {
            // Missing client opens its store listing, using the market URI scheme with the package
            // id.
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$frameworkClientPackage"))
        } else if (errorCode == CLIENT_DISABLED) {
            // Disabled client opens its system app info page, where it can be enabled.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.setData(Uri.parse("package:$frameworkClientPackage"))
            intent
        } else {
            // Any other error code gets an empty intent.
            Intent()
        }
    }

    /**
     * Helper method for creating the on click listener used on the error dialog.
     *
     * @param activity Activity to start the intents from.
     * @param errorCode Error code used to make the proper intents.
     * @param requestCode Request code needed for the activity's start call.
     * @return On click listener delegate to use in attaching a prompt for fixing the given error.
     */
    private fun createClickListener(activity: Activity, errorCode: Int, requestCode: Int, frameworkClientPackage: String): DialogInterface.OnClickListener {
        // The listener only launches the intent; the dialog and button arguments are passed
        // through unused.
        return DialogInterface.OnClickListener { _dialog, _which -> launchErrorIntent(errorCode, frameworkClientPackage, activity, requestCode, _dialog, _which) }
    }

    /**
     * Helper method, private to this file, used to support creating the on click listener used on the generated dialog.
     *
     * @param errorCode Error code to use to determine the correct launch policy (launch market activity, launch app info activity, etc.).
     * @param activity Optional activity to launch the intent from; nothing is launched if null.
     * @param requestCode Request code used to front app as the parent caller of any intents launced.
     * @param dialog Dialog that the click listener is for.
     * @param which Indicates which button was pressed.
     */
    private fun launchErrorIntent(errorCode: Int, frameworkClientPackage: String, activity: Activity?, requestCode: Int, dialog: DialogInterface, which: Int) {
        // Create the intent based on what error code was given.
        val intent = createErrorIntent(errorCode, frameworkClientPackage)

        // A missing target activity is ignored.
        try {
            // Check if we got an activity or not and then attempt to launch the intent.
            activity?.startActivityForResult(intent, requestCode)
        } catch (ignored: ActivityNotFoundException) {
        }
    }

    /**
     * Java-friendly overloads that supply the default package and no cancel listener.
     */
    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog? {
        return getErrorDialog(activity, errorCode, requestCode, SPRINT_MOBILE_FRAMEWORK_PACKAGE, null)
    }

    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int, packageName: String): Dialog? {
        return getErrorDialog(activity, errorCode, requestCode, packageName, null)
    }

    fun showErrorNotification(context: Context, errorCode: Int) {
        showErrorNotification(context, errorCode, SPRINT_MOBILE_FRAMEWORK_PACKAGE)
    }
}
