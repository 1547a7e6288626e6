/*
 * Collects device and app facts for the SDK: getDeviceInfo packs an identifier, model, OS and SDK
 * and app versions into a JSONObject, and getDeviceId builds that identifier. getDeviceId asks
 * hasCarrierPrivileges and NetworkMonitor whether a hardware ID may be read. It then falls back
 * through ANDROID_ID and a UUID kept in encrypted shared preferences, so a device with no readable
 * hardware ID still gets a stable value after the first call. getAppName and the pre-N branch of
 * areNotificationsEnabled catch lookup failures and return a default, "Unknown" or true, instead
 * of throwing.
 */
@file:JvmName("DeviceInfoUtils")

package app.device

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import f.g.b.network.NetworkMonitor
import f.g.b.request.AppConfig
import com.valsaro.asdkcommons.ASDKEncryptedSharedPreferences
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import androidx.core.app.NotificationManagerCompat
import exception.factory.ExceptionFactory
import java.lang.reflect.InvocationTargetException
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Fills six keys: device_id, model, os (the literal "android"), os_version, sdk_version and
 * app_version, the last read from this package's own PackageInfo.
 */
@Throws(ASDKException::class)
fun getDeviceInfo(context: Context): JSONObject {
    val jsonObject = JSONObject()
    try {
        jsonObject.put("device_id", getDeviceId(context))
        jsonObject.put("model", Build.MODEL)
        jsonObject.put("os", "android")
        jsonObject.put("os_version", Build.VERSION.RELEASE)
        jsonObject.put("sdk_version", AppConfig.instance.sdkVersionName)
        jsonObject.put("app_version", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
    } catch (e: JSONException) {
        // Both catch branches pass the exception to the SDK exception factory; if that call
        // returns instead of throwing, the NullPointerException below stops a partly filled object
        // from being returned.
        ExceptionFactory.getInstance().throwSdkException(
            e, e.message
        )
        throw NullPointerException()
    } catch (e: PackageManager.NameNotFoundException) {
        ExceptionFactory.getInstance().throwSdkException(
            e, e.message
        )
        throw NullPointerException()
    }
    return jsonObject
}

fun getAppName(context: Context): String {
    val packageManager = context.packageManager
    var applicationInfo: ApplicationInfo? = null
    try {
        applicationInfo =
            packageManager.getApplicationInfo(context.applicationInfo.packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        AsdkLog.e("App NameNotFoundException : " + e.message)
    }

    // Returns the literal "Unknown" when the package lookup failed and applicationInfo stayed
    // null.
    return (if (applicationInfo != null) packageManager.getApplicationLabel(applicationInfo) else "Unknown") as String
}

fun getDeviceId(context: Context): String {
    val deviceId: String?
    val sdkInt = Build.VERSION.SDK_INT
    // From API 28 (P) on, the hardware ID is read only for a debuggable app or one with carrier
    // privileges; otherwise deviceId is blank and the fallbacks below take over.
    if (sdkInt >= Build.VERSION_CODES.P && !NetworkMonitor.isDebuggable(context) && !hasCarrierPrivileges(
            context
        )
    ) {
        deviceId = ""
    } else {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        deviceId = try {
            // API 26 (O) and up read imei and older releases read deviceId; a SecurityException is
            // logged and yields a blank ID.
            if (sdkInt >= Build.VERSION_CODES.O) {
                telephonyManager.imei
            } else {
                telephonyManager.deviceId
            }
        } catch (e: SecurityException) {
            AsdkLog.w(e)
            ""
        }
    }

    val androidID = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ANDROID_ID
    )

    AsdkLog.d("IMEI: %s AndroidID: %s ", deviceId, androidID)
    // Order preference for ID Source
    var id = if (deviceId == null || deviceId.isEmpty()) {
        // A null or empty hardware ID falls to ANDROID_ID, and a null or empty ANDROID_ID falls to
        // the persisted UUID.
        if (androidID != null && !androidID.isEmpty()) {
            androidID
        } else {
            // Source device ID from the Shared Preferences if one has been persisted
            val preferences = ASDKEncryptedSharedPreferences("com.valsaro.commonssdk_COMMONS")
            var sourceDeviceIdFromSharedPrefs: String? =
                preferences.readString("com.valsaro.commonssdk_ASDK_DEVICE_ID", "")
            if (sourceDeviceIdFromSharedPrefs != null && !sourceDeviceIdFromSharedPrefs.isEmpty()) {
                sourceDeviceIdFromSharedPrefs
            } else {
                // Generate a unique id and persist this device's unique source ID for future use
                val uUID = UUID.randomUUID()
                // Round-tripping through UUID.fromString gives the canonical 36-character dashed
                // string, which is stored under the key that readString reads, so later calls
                // return it.
                sourceDeviceIdFromSharedPrefs =
                    UUID.fromString(uUID.toString()).toString()
                preferences.writeString(
                    "com.valsaro.commonssdk_ASDK_DEVICE_ID",
                    sourceDeviceIdFromSharedPrefs
                )
                sourceDeviceIdFromSharedPrefs
            }
        }
    } else {
        deviceId
    }
    AsdkLog.d("Computed dashed device ID: $id")
    // The prefix is added whichever source produced the ID, including ANDROID_ID and UUID values.
    id = "urn:gsma:imei:$id"
    val logPrefix = "device id = \""
    AsdkLog.d(logPrefix + id + "\"")
    // encode the generated ID to Base64 format
    val bytes = id.toByteArray(Charsets.UTF_8)
    // Base64.DEFAULT adds a trailing newline, which trim removes. Example: the 14-character prefix
    // plus a 36-character UUID is 50 bytes, which encodes to 68 characters, under the 76-character
    // wrap, so no newline stays inside.
    val base64Id = Base64.encodeToString(bytes, Base64.DEFAULT)
    AsdkLog.d("device id base64 encoded: " + base64Id.trim { it <= ' ' })
    return base64Id.trim { it <= ' ' }
}

/**
 * Returns false below API 22, where the check is only logged, and when the service is absent or
 * not a TelephonyManager.
 */
fun hasCarrierPrivileges(context: Context): Boolean {
    val service = context.getSystemService(Context.TELEPHONY_SERVICE)
    val telephonyManager = if (service is TelephonyManager) service else null
    val sdkInt = Build.VERSION.SDK_INT
    var hasCarrierPrivileges = false
    if (sdkInt >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        if (telephonyManager != null) {
            hasCarrierPrivileges = telephonyManager.hasCarrierPrivileges()
        }
    } else {
        AsdkLog.e("Carrier Privilege only on +22")
    }
    return hasCarrierPrivileges
}

fun areNotificationsEnabled(context: Context): Boolean {
    val notificationManager = NotificationManagerCompat.from(context)
    // From API 24 (N) the compat manager answers directly; older releases query AppOpsManager by
    // reflection.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        return notificationManager.areNotificationsEnabled()
    } else {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
        val appInfo = context.applicationInfo
        val pkg = context.applicationContext
            .packageName
        val uid = appInfo.uid
        try {
            val appOpsClass = Class.forName(AppOpsManager::class.java.name)
            val checkOpNoThrowMethod = appOpsClass.getMethod(
                "checkOpNoThrow", Integer.TYPE, Integer.TYPE, String::class.java
            )
            val opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION")
            // OP_POST_NOTIFICATION is a static field, so the argument passed to get is ignored.
            val value = opPostNotificationValue.get(Int::class.javaObjectType) as Int
            // checkOpNoThrow returns a mode, and only MODE_ALLOWED counts as enabled.
            return checkOpNoThrowMethod.invoke(
                appOps,
                value,
                uid,
                pkg
            ) as Int == AppOpsManager.MODE_ALLOWED
        } catch (e: ClassNotFoundException) {
            // Each reflection or runtime failure caught here reports notifications as enabled.
            return true
        } catch (e: NoSuchMethodException) {
            return true
        } catch (e: NoSuchFieldException) {
            return true
        } catch (e: InvocationTargetException) {
            return true
        } catch (e: IllegalAccessException) {
            return true
        } catch (e: RuntimeException) {
            return true
        }

    }
}
