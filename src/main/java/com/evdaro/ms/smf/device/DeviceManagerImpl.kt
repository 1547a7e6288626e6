/*
 * Exposes device operations (SIM kit compatibility, capabilities, device info, resku,
 * foreign-device registration, validation) by turning each call into a request sent through
 * SprintServices, and adds helpers that post or launch an activation screen. Each credential-based
 * public method gets an OAuth token from the BaseManager and delegates to the token-based overload
 * of the same name. If that overload raises RecoverableAuthException, the method retries it once
 * with a refreshed token. The token-based overloads share one recipe: read the client API level,
 * fill a Bundle of extras, pick a legacy or path-templated endpoint, reject unsupported
 * combinations with GenericErrorException, then parse the reply. The subscription id fixed at
 * construction goes into every request made while it is set, and only clients at API level 18 or
 * higher accept it.
 */
package com.evdaro.ms.smf.device

import com.evdaro.ms.smf.SmfContract
import com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle

import com.evdaro.ms.smf.BaseManager
import com.evdaro.ms.smf.R
import com.evdaro.ms.smf.SprintServices
import com.evdaro.ms.smf.exceptions.ClientException
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.internal.util.PackageUtils
import com.evdaro.ms.smf.internal.util.logException
import com.evdaro.ms.smf.oauth.OAuthToken


import logging.TreeLogger

import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * Manager using [SprintServices] to interact with the device endpoints
 */
class DeviceManagerImpl private constructor(context: Context, val subscriptionId: Int?) :
    BaseManager(context.applicationContext), DeviceManager {
    /**
     * Request gateway taken from the application context in init; every token-based overload reads
     * clientApiLevel from it and sends its request through it.
     */
    private val services: SprintServices
    /**
     * Weak reference, so holding this manager does not keep a context alive; init sets it from the
     * application context.
     */
    private var contextRef: WeakReference<Context>?

    companion object {
        private val logTag = "SMF_" + "DeviceManagerImpl"
        // Intent action shared by notifyActivationProcess and startActivationProcess; both pin the
        // intent to a package before it is used.
        private const val activateAction: String = "com.evdaro.ms.smf.services.action.ACTIVATE";
        // Action used by startAlternateUi; that intent is sent without a package, so Android
        // resolves it against any activity that declares the action.
        private const val alternateUiAction: String = "com.evdaro.ms.smf.services.action.ALT_UI";

        // Extra keys used only on the legacy path (client API level below 6), where brand, channel
        // or capability id travel as extras instead of inside the endpoint path.
        private const val brandKey = "brand"
        private const val channelKey = "channel"
        private const val capabilityIdKey = "capabilityId"
        // Optional extras for addForeignDevice, each set only when the caller passes a non-null
        // value.
        private const val partNumberKey = "part_number"
        private const val skuTypeKey = "sku_type"

        // Fixed id, so each notifyActivationProcess call replaces the activation notification
        // already shown instead of adding another one.
        private const val notificationId = 54686
        // Channel id looked up on Android O and later; the channel is created with high importance
        // the first time the lookup finds nothing.
        private const val notificationChannelId = "com.evdaro.ms.smf.activiation"
        private val notificationChannelName = "Device Activiation"

        @Volatile
        private var instance: DeviceManagerImpl? = null
        
        // Reads the volatile instance and, if it is null, reads it again under the companion's
        // lock before constructing a manager. The manager returned is bound to the context and
        // subscriptionId passed on the call that constructed it.
        fun get(context: Context, subscriptionId: Int?): DeviceManagerImpl {
            var i = instance
            if (i == null) {
                synchronized(this) {
                    i = instance
                    if (i == null) {
                        i = DeviceManagerImpl(context, subscriptionId)
                        instance?.contextRef = WeakReference<Context>(context)
                    }
                }
            }
            // i is non-null here on every path, because each null branch assigns a newly
            // constructed manager.
            return i!!
        }
    }

    init {
        // Both the service handle and the context reference use the application context, so an
        // Activity passed to get() is not retained through them.
        this.services = SprintServices.get(context.applicationContext)
        contextRef = WeakReference(context.applicationContext)
    }

    override fun notifyActivationProcess(context: Context): Boolean
    {
        val intent = Intent(activateAction)

        // Routes the intent to the framework client package when one is reported; a null or empty
        // result falls back to the caller's own package, so the activation activity is looked up
        // there instead.
        var pkgName = PackageUtils.getFrameworkClientPackage(context)
        if (pkgName.isNullOrEmpty()) {
            intent.setPackage(context.packageName)
        } else {
            intent.setPackage(pkgName)
        }
        // Marks this launch as coming from the notification; startActivationProcess sends a
        // caller-supplied reason under the same key.
        intent.putExtra("smf_activiation_reason", "notfication")

        // Without a NotificationManager nothing can be posted, so the method reports false; this
        // is the only path that returns false.
        val manager : NotificationManager? = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        if (manager == null) {
            return false;
        }

        // build the pending intent together with the activity's parent stack
        val pendingIntentBuilder : TaskStackBuilder = TaskStackBuilder.create(context);
        // Adds the intent together with its declared parent activities, so navigating back from
        // the activation screen goes through that stack instead of leaving the task.
        pendingIntentBuilder.addNextIntentWithParentStack(intent);

        // Request code 0 with FLAG_UPDATE_CURRENT makes a repeat call reuse the same PendingIntent
        // and refresh its extras. FLAG_IMMUTABLE is added only on API 23 (M) and later, where that
        // constant exists; on older releases 0 is OR-ed in instead.
        val pendingIntent : PendingIntent = pendingIntentBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0);

        // From Android O a notification must name a channel, so the channel is ensured first; the
        // older branch builds without a channel and sets the priority directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create the notification channel if it does not exist yet
            if ( manager.getNotificationChannel(notificationChannelId) == null ) {
                val channel : NotificationChannel  = NotificationChannel(notificationChannelId, notificationChannelName, NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
            }
            // Auto-cancel removes the notification once it is tapped, while ongoing stops the user
            // from swiping it away before then.
            val notification = Notification.Builder(context, notificationChannelId)
                    .setContentTitle(context.getString(R.string.activation_notification_title))
                    .setContentText(context.getString(R.string.activation_notification_message))
                    .setStyle(Notification.BigTextStyle().bigText(context.getString(R.string.activation_notification_message)))
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_warning))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOngoing( true )
                    .build();

            manager.notify(notificationId, notification);
        } else {
            // PRIORITY_HIGH here takes the role that the channel's IMPORTANCE_HIGH plays on
            // Android O and later.
            val notification = Notification.Builder(context)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentTitle(context.getString(R.string.activation_notification_title))
                    .setContentText(context.getString(R.string.activation_notification_message))
                    .setStyle(Notification.BigTextStyle().bigText(context.getString(R.string.activation_notification_message)))
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_warning))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOngoing( true )
                    .build();

            manager.notify(notificationId, notification);
        }

        return true;

    }


    /**
     * Launches the activation activity for a result from the caller's activity, so the outcome
     * arrives in that activity's onActivityResult under requestCode. Package routing is the same
     * as in notifyActivationProcess, but the reason comes from the caller.
     */
    override fun startActivationProcess(launchPoint: Activity, requestCode: Int,
                                        reason: String): Boolean {

        val intent = Intent(activateAction)

        var pkgName = PackageUtils.getFrameworkClientPackage(launchPoint.applicationContext)
        if (pkgName.isNullOrEmpty()) {
            intent.setPackage(launchPoint.packageName)
        } else {
            intent.setPackage(pkgName)
        }

        intent.putExtra("smf_activiation_reason", reason)

        // The subscription id is attached only when this manager was created with one.
        if (subscriptionId != null)
            intent.putExtra("smf_subscription_id", subscriptionId)


        try {

            // Returns false after logging when no activity in the chosen package handles the
            // action; true means only that the launch was dispatched, not that activation
            // succeeded.
            launchPoint.startActivityForResult(intent, requestCode)
        } catch (anfe: ActivityNotFoundException) {
            TreeLogger.warn(anfe, "startActivationProcess(): Error: %s Failed to launch authorize activity",
                    "1079")
            logException(logTag, anfe, "1079")
            return false
        }

        return true
    }

    /**
     * Launches the alternate UI activity for a result; the option extra is attached only for a
     * non-null, non-empty type, so null and an empty string both launch with no option.
     */
    override fun startAlternateUi(launchPoint: Activity, requestCode: Int, alternateUiType: String?): Boolean {

        val intent = Intent(alternateUiAction)

        if(!alternateUiType.isNullOrEmpty()) {
            intent.putExtra("smf_alt_ui_option", alternateUiType)
        }

        try {
            // An ActivityNotFoundException is logged and turned into false, as in
            // startActivationProcess.
            launchPoint.startActivityForResult(intent, requestCode)
        } catch (anfe: ActivityNotFoundException) {
            TreeLogger.warn(anfe, "startActivationProcess(): Error: %s Failed to launch authorize activity",
                    "1079")
            logException(logTag, anfe, "1079")
            return false
        }

        return true
    }

    @Throws(UnrecoverableAuthException::class, GenericErrorException::class,
            MissingParameterException::class, ClientException::class)
    /**
     * Credential-based entry point: gets a token through retrieveToken and delegates to the
     * token-based overload. If that overload raises RecoverableAuthException, the token is
     * refreshed once and the call is repeated. A second RecoverableAuthException is swallowed and
     * the method returns null. The other declared exceptions propagate to the caller unchanged.
     */
    override fun getCompatibleSimKitList(clientId: String, clientSecret: String,
                                         brand: String, channel: String, useOta: Boolean): CompatibleSimKitInfo? {
        var token: OAuthToken? = null
        try {
            // retrieve the token
            token = retrieveToken(clientId, clientSecret)
            // Only whether a token was obtained is logged, never the token itself.
            TreeLogger.debug("getCompatibleSimKitList(): Token is: %s", if (token != null) "[redacted]" else null)

            if (null != token) {
                return getCompatibleSimKitList(token, brand, channel, useOta)
            }
        } catch (e1: RecoverableAuthException) {
            TreeLogger.warn(e1, "getCompatibleSimKitList(): Refreshing Token")

            try {
                // token is still null when retrieveToken itself threw the
                // RecoverableAuthException; then no refresh is attempted and control falls through
                // to the null return.
                if (null != token)
                    token = refreshToken(token)
                if (null != token) {
                    return getCompatibleSimKitList(token, brand, channel, useOta)
                }
            } catch (e2: RecoverableAuthException) {
                // we already tried
            }

        }

        TreeLogger.debug("getCompatibleSimKitList(): returning NULL")
        return null
    }

    @Throws(UnrecoverableAuthException::class, GenericErrorException::class,
            MissingParameterException::class, ClientException::class)
    /**
     * Same retrieve, refresh-once and fall-through flow as the credential-based
     * getCompatibleSimKitList; yields null when no token is obtained or the retry also fails.
     */
    override fun getDeviceCapabilities(clientId: String, clientSecret: String, useOta: Boolean): DeviceCapabilityInfo? {
        var token: OAuthToken? = null
        try {
            // retrieve the token
            token = retrieveToken(clientId, clientSecret)
            TreeLogger.debug("getDeviceCapabilities(): Token is: %s", if (token != null) "[redacted]" else null)

            if (null != token) {
                return getDeviceCapabilities(token, useOta)
            }
        } catch (e1: RecoverableAuthException) {
            TreeLogger.warn(e1, "getDeviceCapabilities(): Refreshing Token")

            try {
                if (null != token)
                    token = refreshToken(token)
                if (null != token) {
                    return getDeviceCapabilities(token, useOta)
                }
            } catch (e2: RecoverableAuthException) {
                // we already tried
            }

        }

        TreeLogger.debug("getDeviceCapabilities(): returning NULL")
        return null
    }

    @Throws(UnrecoverableAuthException::class, GenericErrorException::class,
            MissingParameterException::class, ClientException::class)
    /**
     * Same token and single-retry flow, passing capabilityId through unchanged to the token-based
     * overload.
     */
    override fun getDeviceCapabilityById(clientId: String, clientSecret: String, capabilityId: String, useOta: Boolean): DeviceCapabilityInfo? {
        var token: OAuthToken? = null
        try {
            // retrieve the token
            token = retrieveToken(clientId, clientSecret)
            TreeLogger.debug("getDeviceCapabilityById(): Token is: %s", if (token != null) "[redacted]" else null)

            if (null != token) {
                return getDeviceCapabilityById(token, capabilityId, useOta)
            }
        } catch (e1: RecoverableAuthException) {
            TreeLogger.warn(e1, "getDeviceCapabilityById(): Refreshing Token")

            try {
                if (null != token)
                    token = refreshToken(token)
                if (null != token) {
                    return getDeviceCapabilityById(token, capabilityId, useOta)
                }
            } catch (e2: RecoverableAuthException) {
                // we already tried
            }

        }

        TreeLogger.debug("getDeviceCapabilityById(): returning NULL")
        return null
    }

    @Throws(UnrecoverableAuthException::class, GenericErrorException::class,
            MissingParameterException::class, ClientException::class)
    /**
     * Same token and single-retry flow as the other credential-based lookups, returning null when
     * no DeviceInfo could be obtained.
     */
    override fun getDeviceInfo(clientId: String, clientSecret: String, useOta: Boolean): DeviceInfo? {
        var token: OAuthToken? = null
        try {
            // retrieve the token
            token = retrieveToken(clientId, clientSecret)
            TreeLogger.debug("getDeviceInfo(): Token is: %s", if (token != null) "[redacted]" else null)

            if (null != token) {
                return getDeviceInfo(token, useOta)
            }
        } catch (e1: RecoverableAuthException) {
            TreeLogger.warn(e1, "getDeviceInfo(): Refreshing Token")

            try {
                if (null != token)
                    token = refreshToken(token)
                if (null != token) {
                    return getDeviceInfo(token, useOta)
                }
            } catch (e2: RecoverableAuthException) {
                // we already tried
            }

        }

        TreeLogger.debug("getDeviceInfo(): returning NULL")
        return null
    }

    @Throws(UnrecoverableAuthException::class, GenericErrorException::class,
            MissingParameterException::class, ClientException::class)
    /**
     * Same token and single-retry flow, but its failure value is false rather than null.
     */
    override fun performResku(clientId: String, clientSecret: String, brand: String?, useOta: Boolean): Boolean {
        var token: OAuthToken? = null
        try {
            // retrieve the token
            token = retrieveToken(clientId, clientSecret)
            TreeLogger.debug("performResku(): Token is: %s", if (token != null) "[redacted]" else null)

            if (null != token) {
                return performResku(token, brand, useOta)
            }
        } catch (e1: RecoverableAuthException) {
            TreeLogger.warn(e1, "performResku(): Refreshing Token")

            try {
                if (null != token)
                    token = refreshToken(token)
                if (null != token) {
                    return performResku(token, brand, useOta)
                }
            } catch (e2: RecoverableAuthException) {
                // we already tried
            }

        }

        TreeLogger.debug("performResku(): returning FALSE")
        return false
    }

    @Throws(UnrecoverableAuthException::class, GenericErrorException::class,
            MissingParameterException::class, ClientException::class)
    /**
     * Same token and single-retry flow; -1 is the failure value, matching the default that the
     * token-based overload returns.
     */
    override fun validateDevice(clientId: String, clientSecret: String, brand: String?,
                                useOta: Boolean): Int {
        var token: OAuthToken? = null
        try {
            // retrieve the token
            token = retrieveToken(clientId, clientSecret)
            TreeLogger.debug("validateDevice(): Token is: %s", if (token != null) "[redacted]" else null)

            if (null != token) {
                return validateDevice(token, brand, useOta)
            }
        } catch (e1: RecoverableAuthException) {
            TreeLogger.warn(e1, "validateDevice(): Refreshing Token")

            try {
                if (null != token)
                    token = refreshToken(token)
                if (null != token) {
                    return validateDevice(token, brand, useOta)
                }
            } catch (e2: RecoverableAuthException) {
                // we already tried
            }

        }

        TreeLogger.debug("validateDevice(): returning FALSE")
        return -1
    }

    @Throws(UnrecoverableAuthException::class, GenericErrorException::class,
            MissingParameterException::class, ClientException::class)
    /**
     * Same token and single-retry flow; partNumber and skuType may be null and are passed through
     * as they are.
     */
    override fun addForeignDevice(clientId: String, clientSecret: String, brand: String,
                                  partNumber: String?, skuType: String?, useOta: Boolean): AddForeignDeviceInfo? {
        var token: OAuthToken? = null
        try {
            // retrieve the token
            token = retrieveToken(clientId, clientSecret)
            TreeLogger.debug("addForeignDevice(): Token is: %s", if (token != null) "[redacted]" else null)

            if (null != token) {
                return addForeignDevice(token, brand, partNumber, skuType, useOta)
            }
        } catch (e1: RecoverableAuthException) {
            TreeLogger.warn(e1, "addForeignDevice(): Refreshing Token")

            try {
                if (null != token)
                    token = refreshToken(token)
                if (null != token) {
                    return addForeignDevice(token, brand, partNumber, skuType, useOta)
                }
            } catch (e2: RecoverableAuthException) {
                // we already tried
            }

        }

        TreeLogger.debug("addForeignDevice(): returning NULL")
        return null
    }

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class,
            MissingParameterException::class, ClientException::class)
    /**
     * Queries SIM kit compatibility for a brand and channel. For example, at API level 6 with
     * brand "b" and channel "c", the endpoint becomes /smf/2.0/devices/simkit/{deviceId}/b/info/c,
     * and the {deviceId} placeholder is left unreplaced here. At level 5, the fixed legacy path is
     * used and brand and channel go into the extras instead.
     */
    override fun getCompatibleSimKitList(token: OAuthToken, brand: String, channel: String, useOta: Boolean): CompatibleSimKitInfo? {
        // build the request to send out to the client
        val extras = Bundle()

        // determine the client API level
        val clientApiLevel = services.clientApiLevel

        // The OTA flag is added only from client API level 6 up; at lower levels useOta has no
        // effect on the request.
        if (useOta && clientApiLevel >= 6) {
            extras.putBoolean("smf_use_ota", true)
        }

        // Levels 1 and below are rejected with an invalid_client error before any request is sent.
        if (clientApiLevel <= 1) {
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        }

        // clients below API level 6 use the legacy endpoint
        var endpoint: String

        if (clientApiLevel < 6) {
            extras.putBoolean("smf_use_imei", true)
            extras.putString(brandKey, brand)
            extras.putString(channelKey, channel)
            endpoint = "/smf/2.0/devices/simkit"

        } else {
            endpoint = "/smf/2.0/devices/simkit/{deviceId}/{brand}/info/{channel}"
            endpoint = endpoint.replace("{brand}", brand).replace("{channel}", channel)

        }

        // A subscription id is accepted only from client API level 18; this check runs after the
        // endpoint is chosen but before anything is sent, so a level 17 client with a subscription
        // id always fails here.
        if (clientApiLevel < 18 && subscriptionId != null)
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))

        if (subscriptionId != null)
            extras.putInt("smf_subscription_id", subscriptionId)

        val response = services.request(token, SmfContract.Requests.REQUEST_METHOD_QUERY, endpoint, extras)

        // remove() takes "data" out of the response object while reading it, and the cast requires
        // it to be a JSON object. A null response or one without "data" is logged and yields null.
        if (null != response && response.has("data")) {
            val data = response.remove("data") as JSONObject
            return CompatibleSimKitInfoImpl.fromJsonObject(data)
        }

        TreeLogger.error(null, "getCompatibleSimList(): Failed to retrieve a response back from the client")
        return null
    }

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class,
            MissingParameterException::class, ClientException::class)
    /**
     * Same recipe as getCompatibleSimKitList without brand or channel: levels 2 to 5 use the
     * legacy capabilities path with smf_use_imei set, and level 6 and up use the path carrying the
     * {deviceId} placeholder.
     */
    override fun getDeviceCapabilities(token: OAuthToken, useOta: Boolean): DeviceCapabilityInfo? {
        // build the request to send out to the client
        val extras = Bundle()

        // determine the client API level
        val clientApiLevel = services.clientApiLevel

        // determine if we should be requesting the OTA
        if (useOta && clientApiLevel >= 6) {
            extras.putBoolean("smf_use_ota", true)
        }

        if (clientApiLevel <= 1) {
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        }

        // clients below API level 6 use the legacy endpoint
        var endpoint: String
        if (clientApiLevel < 6) {
            extras.putBoolean("smf_use_imei", true)
            endpoint = "/smf/2.0/devices/capabilities"

        } else {
            endpoint = "/smf/2.0/devices/{deviceId}/capabilities"
        }

        // check if we are supposed to send in a subscription id as part of the request
        if (clientApiLevel < 18 && subscriptionId != null)
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))

        if (subscriptionId != null)
            extras.putInt("smf_subscription_id", subscriptionId)

        // make the request
        val response = services.request(token, SmfContract.Requests.REQUEST_METHOD_QUERY, endpoint, extras)

        if (null != response && response.has("data")) {
            val data = response.remove("data") as JSONObject
            return DeviceCapabilityInfoImpl.fromJsonObject(data)
        }

        TreeLogger.error(null, "getDeviceCapabilities(): Failed to retrieve a response back from the client")
        return null
    }

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class,
            MissingParameterException::class, ClientException::class)
    /**
     * At level 6 and up the capability id is substituted into the path, so id "x" gives
     * /smf/2.0/devices/{deviceId}/capabilities/x. Below level 6 it goes into the extras under
     * capabilityIdKey, and the request is flagged with smf_use_meid rather than smf_use_imei.
     */
    override fun getDeviceCapabilityById(token: OAuthToken, capabilityId: String, useOta: Boolean): DeviceCapabilityInfo? {
        // build the request to send out to the client
        val extras = Bundle()

        // determine the client API level
        val clientApiLevel = services.clientApiLevel

        // determine if we should be requesting the OTA
        if (useOta && clientApiLevel >= 6) {
            extras.putBoolean("smf_use_ota", true)
        }

        if (clientApiLevel <= 1) {
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        }

        // clients below API level 6 use the legacy endpoint
        var endpoint: String
        if (clientApiLevel < 6) {
            extras.putBoolean("smf_use_meid", true)
            extras.putString(capabilityIdKey, capabilityId)
            endpoint = "/smf/2.0/devices/capabilities"
        } else {
            endpoint = "/smf/2.0/devices/{deviceId}/capabilities/{capability_id}"
            endpoint = endpoint.replace("{capability_id}", capabilityId)

        }

        // check if we are supposed to send in a subscription id as part of the request
        if (clientApiLevel < 18 && subscriptionId != null)
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))

        if (subscriptionId != null)
            extras.putInt("smf_subscription_id", subscriptionId)

        // make the request
        val response = services.request(token, SmfContract.Requests.REQUEST_METHOD_QUERY, endpoint, extras)

        if (null != response && response.has("data")) {
            val data = response.remove("data") as JSONObject
            return DeviceCapabilityInfoImpl.fromJsonObject(data)
        }

        TreeLogger.error(null, "getDeviceCapabilityById(): Failed to retrieve a response back from the client")
        return null
    }

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class,
            MissingParameterException::class, ClientException::class)
    /**
     * Fetches device details: levels 2 to 5 hit the legacy devices path with smf_use_imei set, and
     * level 6 and up use the id path with the {deviceId} placeholder.
     */
    override fun getDeviceInfo(token: OAuthToken, useOta: Boolean): DeviceInfo? {
        // build the request to send out to the client
        val extras = Bundle()

        // determine the client API level
        val clientApiLevel = services.clientApiLevel

        // determine if we should be sending the OTA
        if (useOta && clientApiLevel >= 6) {
            extras.putBoolean("smf_use_ota", true)
        }

        if (clientApiLevel <= 1) {
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        }

        // clients below API level 6 use the legacy endpoint
        var endpoint: String
        if (clientApiLevel < 6) {
            extras.putBoolean("smf_use_imei", true)
            endpoint = "/smf/2.0/devices"
        } else {
            endpoint = "/smf/2.0/devices/id/{deviceId}"

        }

        // check if we are supposed to send in a subscription id as part of the request
        if (clientApiLevel < 18 && subscriptionId != null)
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))

        if (subscriptionId != null)
            extras.putInt("smf_subscription_id", subscriptionId)

        // make the request
        val response = services.request(token, SmfContract.Requests.REQUEST_METHOD_QUERY, endpoint, extras)

        if (null != response && response.has("data")) {
            // A null value removed for "data" makes the method return null directly, without
            // reaching the parser or the error log below.
            val data = response.remove("data") as JSONObject? ?: return null

            return DeviceInfoImpl.fromJsonObject(data)
        }

        TreeLogger.error(null, "getDeviceInfo(): Failed to retrieve a response back from the client")
        return null
    }

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class,
            MissingParameterException::class, ClientException::class)
    /**
     * Requests a resku and reports its outcome from the reply's top-level "success" flag; no
     * "data" object is read.
     */
    override fun performResku(token: OAuthToken, brand: String?, useOta: Boolean): Boolean {
        // build the request to send out to the client
        val extras = Bundle()

        // pass the brand through only when one is supplied
        if (!brand.isNullOrEmpty()) {
            extras.putString("brand", brand)
        }

        // determine the client API level
        val clientApiLevel = services.clientApiLevel

        // determine if we should be requesting the OTA
        if (useOta && clientApiLevel >= 6) {
            extras.putBoolean("smf_use_ota", true)
        }

        // the client must be of a minimum version to process RESKUs
        if (clientApiLevel <= 1) {
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        }

        // clients below API level 6 use the legacy endpoint
        var endpoint: String
        if (clientApiLevel < 6) {
            extras.putBoolean("smf_use_meid", true)
            endpoint = "/smf/2.0/devices/resku"
        } else {
            endpoint = "/smf/2.0/devices/{deviceId}/resku"

        }

        // check if we are supposed to send in a subscription id as part of the request
        if (clientApiLevel < 18 && subscriptionId != null)
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))

        if (subscriptionId != null)
            extras.putInt("smf_subscription_id", subscriptionId)

        // make the request
        val method = if (clientApiLevel >= 4) { 2 } else { 1 }
        val response = services.request(token, method, endpoint, extras)

        if (null != response) {
            // optBoolean yields false when "success" is missing or is not a boolean, so only an
            // explicit true in the reply counts as success.
            return response.optBoolean("success", false)
        } else {
            TreeLogger.error(null, "performResku(): Failed to retrieve a response back from the client")
        }

        return false
    }

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class,
            MissingParameterException::class, ClientException::class)
    /**
     * Registers a foreign device: brand is always sent, while partNumber and skuType are sent only
     * when non-null, so an empty string is still passed on. The endpoint split at level 6 and the
     * level 18 subscription rule match the other overloads.
     */
    override fun addForeignDevice(token: OAuthToken, brand: String, partNumber: String?,
                                  skuType: String?, useOta: Boolean): AddForeignDeviceInfo? {
        // build the request to send out to the client
        val extras = Bundle()
        extras.putString("brand", brand)

        if (partNumber != null) {
            extras.putString(partNumberKey, partNumber)
        }

        if (skuType != null) {
            extras.putString(skuTypeKey, skuType)
        }

        // determine the client API level
        val clientApiLevel = services.clientApiLevel

        // determine if we should be requesting the OTA
        if (useOta && clientApiLevel >= 6) {
            extras.putBoolean("smf_use_ota", true)
        }

        if (clientApiLevel <= 1) {
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        }

        // clients below API level 6 use the legacy endpoint
        var endpoint: String
        if (clientApiLevel < 6) {
            extras.putBoolean("smf_use_imei", true)
            endpoint = "/smf/2.0/devices/foreign"
        } else {
            endpoint = "/smf/2.0/devices/foreign/{deviceId}"

        }

        // Always uses request method 2, whatever the client API level.
        val method = 2

        // check if we are supposed to send in a subscription id as part of the request
        if (clientApiLevel < 18 && subscriptionId != null)
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))

        if (subscriptionId != null)
            extras.putInt("smf_subscription_id", subscriptionId)

        // make the request
        val response = services.request(token, method, endpoint, extras)

        if (null != response && response.has("data")) {
            val data = response.remove("data") as JSONObject
            return AddForeignDeviceInfoImpl.fromJsonObject(data)
        }

        TreeLogger.error(null, "addForeignDevice(): Failed to retrieve a response back from the client")
        return null
    }

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, GenericErrorException::class,
            MissingParameterException::class, ClientException::class)
    /**
     * Validates the device and returns the service's status code. Unlike the other overloads, it
     * uses one endpoint at every supported level and always sets both smf_use_imei and
     * smf_use_iccid. An empty brand is treated like null and left out.
     */
    override fun validateDevice(token: OAuthToken, brand: String?, useOta: Boolean): Int {
        // build the request to send out to the client
        val extras = Bundle()

        if (!(brand == null || brand.isEmpty())) {
            extras.putString("brand", brand)
        }

        // determine the client API level
        val clientApiLevel = services.clientApiLevel

        // determine if we should be requesting the OTA
        if (useOta && clientApiLevel >= 6) {
            extras.putBoolean("smf_use_ota", true)
        }

        if (clientApiLevel <= 1) {
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))
        }

        extras.putBoolean("smf_use_imei", true)
        extras.putBoolean("smf_use_iccid", true)

        val endpoint = "/smf/2.0/devices/validate"

        // prevent the use of a subscription identifier if it's not supported by the client version
        if (clientApiLevel < 18 && subscriptionId != null)
            throw GenericErrorException(ErrorResponse().addError(1, "invalid_client"))

        // are we sending in a subscription id
        if (subscriptionId != null)
            extras.putInt("smf_subscription_id", subscriptionId)

        val response = services.request(token, SmfContract.Requests.REQUEST_METHOD_QUERY, endpoint, extras)

        if (null != response && response.has("data")) {
            // Returns the statusCode from "data". -1 covers a null response, a missing or null
            // "data", and a data object with no statusCode, so callers cannot tell these cases
            // apart by the value alone.
            val data = response.remove("data") as JSONObject? ?: return -1

            return data.optInt("statusCode", -1)
        }

        TreeLogger.error(null, "validateDeviceForSwap(): Failed to retrieve a response back from the client")
        return -1
    }
}
